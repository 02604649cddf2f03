/*
 * Shows one stored queue entry's number and lets the user change it: set it to zero, step it up or
 * down by one, or type up to four digits and send them. The list comes from the same
 * "myQueueItems" JSON in the "servers" preferences as the server form, and the intent's "position"
 * string picks the first entry shown. prevItem and nextItem move through the list with
 * wrap-around. Each change runs in ChangeLiveNumber, which updates the in-memory item, redraws the
 * number and saves the whole list through updateNow; sending a typed number also returns to
 * ListActivity.
 */
package com.obtatec.cloudqueuemanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class EnterNumberActivity extends AppCompatActivity {

    ProgressBar enterProgress;
    SharedPreferences sharedPreferences;
    ArrayList<QueueItem> myItems;
    QueueItem thisItem;
    /**
     * Current index into myItems, shown to the user 1-based as "[n]" before the title.
     */
    int position = -1;
    /**
     * Digits typed on the on-screen keypad: at most four, never starting with zero; empty means
     * there is nothing to send.
     */
    String newNumStr;

    TextView currentNum, currentItemName;
    ImageView ac_button, plus1_button, sub1_button, send_button;
    EditText newNum;

    /**
     * Last "maximum digits" toast, kept so the next key press can cancel it instead of letting
     * toasts queue up.
     */
    Toast toastMessage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_number);
        // The position arrives as a string extra, not an int extra, and is parsed here.
        position = Integer.parseInt(getIntent().getStringExtra("position"));
        Log.i("position", String.valueOf(position));
        enterProgress = findViewById(R.id.enterProgress);
        ac_button = findViewById(R.id.ac_button);
        plus1_button = findViewById(R.id.plus1_button);
        sub1_button = findViewById(R.id.sub1_button);
        send_button = findViewById(R.id.send_button);
        currentNum = findViewById(R.id.numTextView);
        currentItemName = findViewById(R.id.itemIdName);
        newNum = findViewById(R.id.enterTextView);
        newNumStr = "";

        sharedPreferences = getSharedPreferences("servers", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String json = sharedPreferences.getString("myQueueItems", "");
        Type listType = new TypeToken<List<QueueItem>>() {
        }.getType();
        // With nothing stored, myItems stays null and no entry is shown.
        if (!json.isEmpty()) {
            myItems = gson.fromJson(json, listType);
            thisItem = myItems.get(position);
            currentNum.setText(viewQueueNumber(thisItem.getQueueNumber()));
            String currentItemNameStr = "[" + (position + 1) + "] " + thisItem.getQueueTitle();
            currentItemName.setText(currentItemNameStr);
        }
    }

    public void goBackToList(View v) {
        Intent intent = new Intent(getApplicationContext(), ListActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Steps back one entry, wrapping from the first to the last: with 3 entries, position 0
     * becomes 2. With a single entry there is nowhere to go, so both texts shake instead.
     */
    public void prevItem(View v) {
        if (myItems.size() > 1) {
            if (position == 0) {
                position = myItems.size() - 1;
            } else {
                position = position - 1;
            }
            thisItem = myItems.get(position);
            currentNum.setText(viewQueueNumber(thisItem.getQueueNumber()));
            String currentItemNameStr = "[" + (position + 1) + "] " + thisItem.getQueueTitle();
            currentItemName.setText(currentItemNameStr);
        } else {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            currentItemName.startAnimation(shake);
            currentNum.startAnimation(shake);
        }
    }

    /**
     * Steps forward with wrap-around: with 3 entries, position 2 becomes 0.
     */
    public void nextItem(View v) {
        if (myItems.size() > 1) {
            if (position == myItems.size() - 1) {
                position = 0;
            } else {
                position = position + 1;
            }
            thisItem = myItems.get(position);
            currentNum.setText(viewQueueNumber(thisItem.getQueueNumber()));
            String currentItemNameStr = "[" + (position + 1) + "] " + thisItem.getQueueTitle();
            currentItemName.setText(currentItemNameStr);
        } else {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            currentNum.startAnimation(shake);
            currentItemName.startAnimation(shake);
        }
    }

    /**
     * Serializes the whole list and replaces the stored JSON; apply writes in the background.
     */
    public void updateNow() {
        sharedPreferences = getSharedPreferences("servers", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(myItems);
        editor.putString("myQueueItems", json);
        editor.apply();
    }

    /**
     * Zeroing needs a confirmation, which is only offered when a network connection is reported;
     * the listener starts the task only for the positive button.
     */
    public void allClear(View v) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Yes button clicked
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    new ChangeLiveNumber().execute("clear");
                }
            }
        };

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.sure_zero)
                    .setPositiveButton(android.R.string.yes, dialogClickListener)
                    .setNegativeButton(android.R.string.no, dialogClickListener).show();
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    public void plusOne(View v) {
        new ChangeLiveNumber().execute("add");
    }

    public void subOne(View v) {
        new ChangeLiveNumber().execute("sub");
    }

    public void sendNum(View v) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        // A typed number is sent only when connected and when at least one digit was entered.
        if (isConnected) {
            if (!newNumStr.isEmpty()) {
                new ChangeLiveNumber().execute(newNumStr);
            }
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The string argument picks the change: "clear", "add", "sub", or otherwise a decimal number
     * to set.
     */
    private class ChangeLiveNumber extends AsyncTask<String, Void, String> {
        // The item shown when the button was tapped, even if next or previous is tapped meanwhile.
        final int itemPosition = position;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            enterProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            String closeEnterActivity = null;
            switch (strings[0]) {
                case "clear":
                    myItems.get(itemPosition).setQueueNumber(0);
                    break;
                case "add":
                    myItems.get(itemPosition).incrementQueueNumber();
                    break;
                case "sub":
                    myItems.get(itemPosition).decrementQueueNumber();
                    break;
                default:
                    // Only this case returns "close", which makes onPostExecute go back to the
                    // list.
                    myItems.get(itemPosition).setQueueNumber(Integer.parseInt(strings[0]));
                    closeEnterActivity = "close";
                    break;
            }
            return closeEnterActivity;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Redraws the number, then saves every item, including the changed one.
            currentNum.setText(viewQueueNumber(myItems.get(position).getQueueNumber()));
            updateNow();
            enterProgress.setVisibility(View.GONE);
            if (s!=null && s.equals("close")) {
                Intent intent = new Intent(getApplicationContext(), ListActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }


    /**
     * Each keypad button's tag is its key: a digit, "clear" or "backspace". Examples: "12" plus
     * "3" gives "123", and backspace then gives "12"; "0" on an empty entry is dropped; a fifth
     * digit on "1234" is refused with a shake and a toast.
     */
    public void numpad(View v) {
        if (toastMessage != null) {
            toastMessage.cancel();
        }
        String btnValue = v.getTag().toString();
        // Digits are appended only below four characters, so newNumStr never exceeds four and this
        // test always holds.
        if (newNumStr.length() <= 4) {
            if (btnValue.equalsIgnoreCase("0") && newNumStr.isEmpty()) {
                newNumStr = "";
            } else if (btnValue.equalsIgnoreCase("clear")) {
                newNumStr = "";
            } else if (btnValue.equalsIgnoreCase("backspace") && newNumStr.length() != 0) {
                newNumStr = newNumStr.substring(0, newNumStr.length() - 1);
            } else if (newNumStr.length() != 4 && !(btnValue.equalsIgnoreCase("backspace")) && !(btnValue.equalsIgnoreCase("clear"))) {
                newNumStr = newNumStr + v.getTag().toString();
            } else if (newNumStr.length() == 4) {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                newNum.startAnimation(shake);
                toastMessage = Toast.makeText(getApplicationContext(), R.string.max_num, Toast.LENGTH_SHORT);
                toastMessage.show();
            }
            newNum.setText(newNumStr);
        }
        Log.i("newNumStr", newNumStr);
    }

    /**
     * Pads non-negative numbers to at least three digits: 7 becomes "007", 42 becomes "042", 1234
     * stays "1234"; a negative number shows "- - - -".
     */
    public String viewQueueNumber(int num) {
        String showNum = "";
        if (num >= 0) {
            showNum = String.valueOf(num);
            if (num < 100) {
                showNum = "0" + showNum;
            }
            if (num < 10) {
                showNum = "0" + showNum;
            }
        } else {
            showNum = "- - - -";
        }
        return showNum;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens ListActivity anew instead of just closing this screen; repeat events
        // from a held key fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBackToList(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
