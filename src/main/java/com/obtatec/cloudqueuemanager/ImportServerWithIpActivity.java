/*
 * Lets the user import up to two queues from a server given by IP, port and password. It merges
 * them into the queue list kept as JSON in the "servers" preferences, then returns to the list
 * screen. onSave checks the fields and starts CheckIpValid. Its background step fetches the server
 * data through ImportQueue, reads the "queue1" and "queue2" objects and asks GetQueueNumber for
 * each queue's current number. A stored item with the same manager URL is replaced. Nothing is
 * written until the user confirms the dialog; onPostExecute shows a toast when the connection
 * failed or no queue was usable.
 */
package com.obtatec.cloudqueuemanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ImportServerWithIpActivity extends AppCompatActivity {
    /**
     * Static handle to the live import screen, used by the confirm button to start the list screen
     * and finish this one. onDestroy clears it.
     */
    public static Activity importServerActivityObj;
    String queue1Title, queue2Title, queue1Man, queue2Man, queue1Num, queue2Num;
    EditText ipEditText;
    EditText portEditText;
    EditText pwdEditText;
    ProgressBar ipProgress;
    String ip, port, pwd, result, msg1, msg2;
    SharedPreferences sharedPreferences;
    /**
     * Working copy of the stored queue list. Changes reach preferences only when the user confirms
     * the import dialog.
     */
    ArrayList<QueueItem> myItems;
    /**
     * Number of queues accepted in the current import, from 0 to 2. onPostExecute uses it to tell
     * an empty result from a found one.
     */
    int counter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_server_with_ip);
        importServerActivityObj = this;
        ipEditText = findViewById(R.id.ipAddEditText);
        portEditText = findViewById(R.id.portEditText);
        pwdEditText = findViewById(R.id.pwdEditText);
        ipProgress = findViewById(R.id.ipProgressBar);
        sharedPreferences = this.getSharedPreferences("servers", MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("myQueueItems", "");
        Type type = new TypeToken<List<QueueItem>>(){}.getType();
        // An empty stored value means nothing was saved yet, so a new empty list is used instead
        // of parsing.
        if (json.equals("")) {
            myItems = new ArrayList<>();
        }else {
            myItems = gson.fromJson(json, type);
        }

    }

    public void goBackToList(View view) {
        onBackPressed();
    }

    public void onSave(View view) {
        ip = ipEditText.getText().toString();
        port = portEditText.getText().toString();
        pwd = pwdEditText.getText().toString();
        // The port may be left blank, but the IP and the password are both required.
        if (ip.isEmpty() || pwd.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.cannot_empty, Toast.LENGTH_SHORT).show();
        }else {
            if (port.isEmpty()) {
                // A blank port falls back to 80, so ImportQueue receives the address as "<ip>:80".
                port = "80";
            }
            // The argument is not read by doInBackground, which uses the ip, port and pwd fields
            // set above.
            new CheckIpValid().execute("");
        }
    }

    public class CheckIpValid extends AsyncTask<String, Void, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays visible until onPostExecute hides it, whatever the outcome.
            ipProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Reset on every run so a second attempt does not add to the previous count.
            counter = 0;
            // Each run starts again from the stored list, so what a cancelled or failed import
            // put in memory is not saved by the next one.
            myItems = new Gson().fromJson(sharedPreferences.getString("myQueueItems", "[]"),
                    new TypeToken<List<QueueItem>>(){}.getType());
            try {
                // ImportQueue gets the address as "ip:port" first and the password second.
                result = new ImportQueue().getQueueData(new String[]{ip + ":" + port, pwd});
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("RESULT: " + result);
            // The response "failed" (ImportQueue's error) skips parsing. onPostExecute makes the
            // same check to show the connection error.
            if (!(result.equals("failed"))) {
                // Set when an incoming queue's manager URL matches a stored item. This switches
                // the dialog title to the replace wording.
                boolean replace1 = false, replace2 = false;
                try {
                    JSONObject resultJson = new JSONObject(result);
                    JSONObject queue1Json = resultJson.getJSONObject("queue1");
                    queue1Title = queue1Json.getString("title");
                    queue1Man = queue1Json.getString("manage");
                    // A queue with an empty title or manager URL is skipped and adds no line to
                    // the dialog message.
                    if (queue1Title.isEmpty() || queue1Man.isEmpty()) {
                        System.out.println("queue1 contains empty fields");
                        msg1 = "";
                    }else {
                        //if valid, add queue1 to arraylist
                        counter++;
                        GetQueueNumber getQueueNumber = new GetQueueNumber();
                        // Asks the queue's manager URL for its current number with the fixed query
                        // "key=set&action=num".
                        queue1Num = getQueueNumber.getQueNum(new String[] {queue1Man, "key=set&action=num"});
                        System.out.println(queue1Num);
                        // If the returned number is not numeric, parseInt throws. The import then
                        // stops with no dialog and shows the connection error.
                        QueueItem queueItem = new QueueItem(queue1Title, queue1Man, Integer.parseInt(queue1Num));
                        // Removes only the first stored item with the same manager URL, then
                        // appends the new one. Re-importing a server therefore moves its queue to
                        // the end of the list instead of duplicating it.
                        for (int i = 0; i < myItems.size(); i++) {
                            if (myItems.get(i).getQueueManagerUrl().equals(queue1Man)) {
                                myItems.remove(i);
                                replace1 = true;
                                break;
                            }
                        }
                        myItems.add(queueItem);
                        // Each found title becomes a dash-led line; msg1 + msg2 make up the dialog
                        // text.
                        msg1 = "\n-" + queue1Title;
                    }
                    // queue2 goes through the same checks, number lookup and replacement as
                    // queue1.
                    JSONObject queue2Json = resultJson.getJSONObject("queue2");
                    queue2Title = queue2Json.getString("title");
                    queue2Man = queue2Json.getString("manage");
                    if (queue2Title.isEmpty() || queue2Man.isEmpty()) {
                        System.out.println("queue2 contains empty fields");
                        msg2 = "";
                    }else {
                        //if valid, add queue2 to arraylist
                        counter++;
                        GetQueueNumber getQueueNumber = new GetQueueNumber();
                        queue2Num = getQueueNumber.getQueNum(new String[] {queue2Man, "key=set&action=num"});
                        System.out.println(queue2Num);
                        QueueItem queueItem = new QueueItem(queue2Title, queue2Man, Integer.parseInt(queue2Num));
                        for (int j = 0; j < myItems.size(); j++) {
                            if (myItems.get(j).getQueueManagerUrl().equals(queue2Man)) {
                                myItems.remove(j);
                                replace2 = true;
                                break;
                            }
                        }
                        myItems.add(queueItem);
                        msg2 = "\n-" + queue2Title;
                    }
                    final String dialogTitle;
                    if (replace1 || replace2) {
                        dialogTitle = getResources().getString(R.string.sure_replace);
                    }else {
                        dialogTitle = getResources().getString(R.string.found_queues);
                    }
                    // The dialog appears only if at least one queue was accepted. It is posted to
                    // the UI thread because this code runs in the background.
                    if (counter > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the dialog when the screen is already closing.
                                if (!(isFinishing())) {
                                    new AlertDialog.Builder(ImportServerWithIpActivity.this)
                                            .setTitle(dialogTitle)
                                            .setMessage(msg1 + msg2)
                                            .setPositiveButton(R.string.import_queue, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Saving happens only here. Cancel leaves
                                                    // preferences unchanged, and the next import reloads
                                                    // them.
                                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                                    editor.putString("myQueueItems", new Gson().toJson(myItems));
                                                    editor.apply();
                                                    Toast.makeText(ImportServerWithIpActivity.this, R.string.import_success, Toast.LENGTH_SHORT).show();
                                                    // The old list screen is finished and a new one
                                                    // started, so the list shown comes from the
                                                    // just-saved preferences.
                                                    ListActivity.listActivityObj.finish();
                                                    Intent intent = new Intent(importServerActivityObj, ListActivity.class);
                                                    startActivity(intent);
                                                    importServerActivityObj.finish();
                                                }
                                            })
                                            .setNegativeButton(android.R.string.cancel, null)
                                            .show();
                                }
                            }
                        });
                    }


                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // A non-numeric queue number is reported through the same connection-failure
                    // toast in onPostExecute.
                    result = "failed";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Failure is checked first. Otherwise a counter of 0 means the server answered, but
            // neither queue had both a title and a manager URL.
            if (s.equals("failed")) {
                Toast.makeText(getApplicationContext(), R.string.ip_connect_fail, Toast.LENGTH_SHORT).show();
            }else if (counter == 0) {
                Toast.makeText(getApplicationContext(), R.string.empty_values, Toast.LENGTH_SHORT).show();
            }
            ipProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Let go of this screen, unless a newer one has already taken its place.
        if (importServerActivityObj == this) {
            importServerActivityObj = null;
        }
        super.onDestroy();
    }
}
