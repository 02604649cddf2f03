/*
 * Binds a list of QueueItem objects to rows that show a numbered title, a zero-padded queue number
 * and four buttons. Each button stores its row position as its view tag. The clear, add and
 * subtract listeners read that tag back and run ChangeQueueNumber in the background, which calls
 * the matching QueueItem method, then saves the whole list as JSON and redraws the rows. The edit
 * button instead opens EnterNumberActivity with the position, and only when a network connection
 * is active.
 */
package com.obtatec.cloudqueuemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;

public class QueueItemAdapter extends ArrayAdapter<QueueItem> {

    /**
     * The same list handed to the superclass, so the positions used by the listeners index the
     * same items the rows display.
     */
    ArrayList<QueueItem> myItems;
    Context context;
    int layoutResource;
    /**
     * Reassigned on every getView call, so these hold only the views of the most recently bound
     * row.
     */
    TextView titleTV;
    TextView numberTV;



    public QueueItemAdapter(ArrayList<QueueItem> arrayList, int layoutResource, Context context) {

        super(context, layoutResource, arrayList);

        myItems = arrayList;
        this.context = context;
        this.layoutResource = layoutResource;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View mView = convertView;

        if(mView==null) {
           LayoutInflater layoutInflater = LayoutInflater.from(getContext());

           // Inflated only when no recycled view is offered; a recycled row keeps its old tags and
           // listeners until they are set again below.
           mView = layoutInflater.inflate(layoutResource, null);

        }

        QueueItem myQueueItem = myItems.get(position);

        if(myQueueItem != null) {

            // Initialize Layout Views
            titleTV = mView.findViewById(R.id.queueTitle);
            numberTV = mView.findViewById(R.id.queueNumber);

            // Initialize Buttons
            ImageView editButton = mView.findViewById(R.id.editButton);
            ImageView clearButton = mView.findViewById(R.id.clearButton);
            ImageView addButton = mView.findViewById(R.id.addButton);
            ImageView subButton = mView.findViewById(R.id.subButton);

            // Populate views with data
            if(titleTV!= null) {
                // Integer addition runs before string concatenation here, so position 0 with title
                // Desk shows as "1. Desk".
                String queueTitle = position+1 + ". " + myQueueItem.getQueueTitle();
                titleTV.setText(queueTitle);
            }

            if(numberTV != null) {
                numberTV.setText(viewQueueNumber(myQueueItem.getQueueNumber()));
            }

            // Initial Button Actions
            if(editButton != null) {

                // Set position of item in array as tag
                editButton.setTag(position);

                // The listeners are shared fields, not per-row objects; the row is identified
                // solely by the tag set just above.
                editButton.setOnClickListener(editButtonListener);
            }

            if(clearButton != null) {

                // Set position of item in array as tag
                clearButton.setTag(position);

                clearButton.setOnClickListener(clearButtonListener);

            }

            if(addButton != null) {

                // Set position of item in array as tag
                addButton.setTag(position);

                addButton.setOnClickListener(addButtonListener);

            }

            if(subButton != null) {

                // Set position of item in array as tag
                subButton.setTag(position);

                subButton.setOnClickListener(subButtonListener);

            }

        }



        return mView;
    }

    /**
     * The position travels as a string extra, and the current context is finished afterwards,
     * which requires that context to be an Activity.
     */
    public View.OnClickListener editButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Check if network connection is available
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network, or one not yet connected, counts as offline and only shows a
            // toast.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();


            if(isConnected) {
                Intent editItemIntent = new Intent(context, EnterNumberActivity.class);
                editItemIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Pass the tag value (position in array) from the view it's bound to
                editItemIntent.putExtra("position", v.getTag().toString());
                context.startActivity(editItemIntent);
                ((Activity) context).finish();

            } else {
                Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
            }

        }
    };

    public View.OnClickListener clearButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Get the tag value (position in array) from the view it's bound to
            int position = Integer.parseInt(v.getTag().toString());

            // Each task is a pair of an operation code and a row position: 0 clears, 1 adds, -1
            // subtracts.
            new ChangeQueueNumber().execute(new int[][] {{0,position}});

        }
    };

    public View.OnClickListener addButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Get the tag value (position in array) from the view it's bound to
            int position = Integer.parseInt(v.getTag().toString());

            new ChangeQueueNumber().execute(new int[][] {{1,position}});

        }
    };

    public View.OnClickListener subButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Get the tag value (position in array) from the view it's bound to
            int position = Integer.parseInt(v.getTag().toString());

            new ChangeQueueNumber().execute(new int[][] {{-1,position}});

        }
    };

    /**
     * Reads only the first pair passed to execute; a code other than 1, -1 or 0 changes nothing
     * but still saves and redraws.
     */
    private class ChangeQueueNumber extends AsyncTask<int [], Void, String> {

        @Override
        protected void onPreExecute() {
            // Relies on the static progress bar field of ListActivity being set before any button
            // is tapped.
            super.onPreExecute();
            // Show ProgressBar
            ListActivity.listProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(int [] ... tasks) {

            int[] task = tasks[0];

            // Runs on a background thread; the chosen QueueItem method updates that item's number
            // in place, which the rows read when redrawn.
            if (task[0] == 1) {
                // Increment the queue number
                myItems.get(task[1]).incrementQueueNumber();
            } else if (task[0] == -1){
                // Decrement the queue number
                myItems.get(task[1]).decrementQueueNumber();
            } else if (task[0] == 0) {
                myItems.get(task[1]).setQueueNumber(0);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Back on the main thread, preferences are written before notifyDataSetChanged, so the
            // saved list and the displayed rows reflect the same numbers.
            super.onPostExecute(result);

            // Update Preferences
            updatePrefs();
            notifyDataSetChanged();
            // Hide ProgressBar
            ListActivity.listProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Pads to three digits: 7 becomes "07" then "007", 42 becomes "042", and 150 stays "150"; any
     * negative number shows a dash placeholder instead.
     */
    public String viewQueueNumber(int queueNumber) {

        String numberToView;

        if(queueNumber>=0) {
            numberToView = String.valueOf(queueNumber);

            if(queueNumber<100) {
                numberToView = "0" + queueNumber;
            }

            if(queueNumber<10) {
                numberToView = "0" + numberToView;
            }
        } else {
            numberToView = "- - - -";
        }

        return  numberToView;
    }

    /**
     * Serializes every item, including its title, address and current number, to JSON under
     * myQueueItems in the private servers preferences; apply queues the write asynchronously.
     */
    public void updatePrefs() {

        // Update Shared Preferences
        SharedPreferences.Editor editor = context.getSharedPreferences("servers", Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String json = gson.toJson(myItems);
        editor.putString("myQueueItems", json);

        editor.apply();

    }
}
