/*
 * Adds a queue server entry or edits one, keeping all entries as a JSON list of QueueItem under
 * "myQueueItems" in the private "servers" preferences. onCreate loads the list and, when the
 * intent carries a "position", fills the fields from that entry. saveNewServer checks the typed
 * URL, then CheckQueueNumber posts to the server off the main thread and, on a usable reply,
 * writes the whole list back and finishes with RESULT_OK. The URL field can also be filled by
 * QrReaderActivity, after the camera permission is granted on versions that ask at run time.
 */
package com.obtatec.cloudqueuemanager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AddEditServerActivity extends AppCompatActivity {
    /**
     * In-memory copy of the stored list; changes are made here and the whole list is written back,
     * so its order defines the positions other screens use.
     */
    ArrayList<QueueItem> myItems;
    SharedPreferences sharedPreferences;
    EditText serverNameEditText, urlEditText;
    ProgressBar saveProgress;
    String serverName, serverUrl;
    final int CAMERA_PERMISSION_REQUEST = 8;
    final int QR_ACTIVITY_REQUEST = 3;
    /**
     * Index of the entry being edited, or -1 when adding; it decides both the pre-filling and
     * whether saving replaces or appends.
     */
    int editPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_item);
        serverNameEditText = findViewById(R.id.serverNameEditText);
        urlEditText = findViewById(R.id.urlEditText);
        saveProgress = findViewById(R.id.saveProgressBar);
        sharedPreferences = getSharedPreferences("servers", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String json = sharedPreferences.getString("myQueueItems", "");
        Type listType = new TypeToken<List<QueueItem>>() {
        }.getType();
        // The empty default means nothing was saved yet, so the first run starts with an empty
        // list instead of parsing JSON.
        if (json.equals("")) {
            myItems = new ArrayList<>();
        } else {
            myItems = gson.fromJson(json, listType);
        }

        editPosition = getIntent().getIntExtra("position", -1);
        if(editPosition >= 0){
            serverNameEditText.setText(myItems.get(editPosition).getQueueTitle());
            urlEditText.setText(myItems.get(editPosition).getQueueManagerUrl());
        }

    }

    public void goBackToList(View v) {
        onBackPressed();
    }

    public void startQrReader(View v) {
        // Up to API 22 the camera permission is granted at install, so the reader starts at once;
        // later versions ask first and continue in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            startActivityForResult(new Intent(getApplicationContext(), QrReaderActivity.class), QR_ACTIVITY_REQUEST);
        } else {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            } else if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(getApplicationContext(), QrReaderActivity.class), QR_ACTIVITY_REQUEST);
            }
        }

    }

    /**
     * Returns the 1-based index of the first entry whose URL equals checkUrl exactly, or 0 when
     * none does, so a match at index 2 returns 3 and 0 can mean "not found".
     */
    public int checkAlreadyExists(String checkUrl) {
        int i;
        for (i = 0; i < myItems.size(); i++) {
            if (checkUrl.equals(myItems.get(i).getQueueManagerUrl())) {
                return i + 1;
            }
        }
        return 0;
    }

    public void saveNewServer(View v) {
        try {
            serverName = serverNameEditText.getText().toString();
            serverUrl = urlEditText.getText().toString();
            int alreadyExistPos = checkAlreadyExists(serverUrl);
            if (serverUrl.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.url_empty, Toast.LENGTH_SHORT).show();
            } else if (!URLUtil.isValidUrl(serverUrl)) {
                Toast.makeText(getApplicationContext(), R.string.invalid_url, Toast.LENGTH_SHORT).show();
            } else if (alreadyExistPos > 0 && alreadyExistPos - 1 != editPosition) {
                String urlExistMsg = getResources().getString(R.string.url_exists) + alreadyExistPos + "]" + myItems.get(alreadyExistPos - 1).getQueueTitle();
                Toast.makeText(getApplicationContext(), urlExistMsg, Toast.LENGTH_SHORT).show();
            } else {
                new CheckQueueNumber().execute("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the network check on a background thread and the list update on the UI thread, reading
     * serverName and serverUrl as set just before execute.
     */
    public class CheckQueueNumber extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            saveProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Posts "key=set&action=num" to the typed URL; the reply body is expected to be the
            // current queue number.
            return new GetQueueNumber().getQueNum(new String[]{serverUrl, "key=set&action=num"});
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Every failure from GetQueueNumber contains "failed", and replies mentioning "error"
            // are caught too; any other reply is parsed as the number.
            if (s.contains("failed") || s.contains("error")) {
                Toast.makeText(getApplicationContext(), R.string.cannot_connect, Toast.LENGTH_SHORT).show();
            } else {
                QueueItem item = new QueueItem(serverName, serverUrl, Integer.parseInt(s));
                // Removing and re-adding at the same index replaces the entry in place, so no
                // other entry changes position.
                if(editPosition >= 0){
                    myItems.remove(editPosition);
                    myItems.add(editPosition, item);
                }else{
                    myItems.add(item);
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                Gson gson = new Gson();
                String json = gson.toJson(myItems);
                editor.putString("myQueueItems", json);
                editor.apply();
                // RESULT_OK tells the caller that the stored list changed.
                setResult(RESULT_OK, new Intent());
                finish();
            }
            // Runs on both outcomes, so after a failed check the spinner hides while the form
            // stays open.
            saveProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == QR_ACTIVITY_REQUEST) {
            // Only a successful scan fills the URL; the text comes in the "result" extra and is
            // checked later on save.
            urlEditText.setText(data.getStringExtra("result"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An empty results array comes from an interrupted request and is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(getApplicationContext(), QrReaderActivity.class), QR_ACTIVITY_REQUEST);
            } else {
                Toast.makeText(getApplicationContext(), R.string.camera_denied, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void goToImportIp(View view) {
        startActivity(new Intent(getApplicationContext(), ImportServerWithIpActivity.class));
        // Finishing here means Back from the IP import screen does not return to this form.
        finish();
    }
}
