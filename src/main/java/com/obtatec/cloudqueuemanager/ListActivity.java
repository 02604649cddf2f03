/*
 * Main screen that lists the saved queues from the JSON stored under "myQueueItems" in the
 * "servers" preferences. A left swipe on a row opens a menu to edit or delete that entry. A timer
 * started in onCreate fires at once and then every 15 seconds on the UI thread. Each tick,
 * loadList re-reads preferences and rebuilds the adapter, then loadLiveList starts UpdateQueueNum
 * when items exist and a network is up. UpdateQueueNum fetches each item's live number in the
 * background and saves the list back. Add and edit screens return through onActivityResult, which
 * reloads the list; finish and onDestroy cancel the timer.
 */
package com.obtatec.cloudqueuemanager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ListActivity extends AppCompatActivity {
    /**
     * Static handle other screens use to finish this one, as the import screen does before
     * starting a fresh list.
     */
    public static Activity listActivityObj;
    /**
     * One request code is shared by add and edit, so the single check in onActivityResult covers
     * both.
     */
    final int EDIT_SERVER_ACTIVITY_REQUEST = 1;
    ArrayList<QueueItem> myItems;
    SharedPreferences sharedPreferences;
    SwipeMenuListView listView;
    ImageView addServerButton;
    TextView noServerTextView;
    /**
     * Static so other code can show or hide the spinner. Every path through loadLiveList ends by
     * hiding it.
     */
    public static ProgressBar listProgressBar;
    AdView adView;
    FrameLayout adContainer;
    Timer refreshTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        listActivityObj = this;
        float scale = getResources().getDisplayMetrics().scaledDensity;
        // Converts 80 scaled pixels to device pixels, rounded to the nearest value. At a scale of
        // 2.0, each swipe button is 160 pixels wide.
        final int pixels = (int) (80 * scale + 0.5f);
        addServerButton = findViewById(R.id.addServerButton);
        listProgressBar = findViewById(R.id.listProgressBar);
        listView = findViewById(R.id.listView);

        // Creator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Builds the menu for a row. The settings item is added first (index 0) and delete
            // second (index 1), matching the checks in the click listener below.
            @Override
            public void create(SwipeMenu menu) {
                // create "settings" item
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                openItem.setBackground(R.drawable.settings_button_background);
                // set item width
                openItem.setWidth(pixels);
                // set item title
                openItem.setTitle(R.string.settingsButton);
                // set item icon
                openItem.setIcon(android.R.drawable.ic_menu_preferences);
                // set item title font size
                openItem.setTitleSize(20);
                // set item title font color
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(R.drawable.delete_button_background);
                // set item width
                deleteItem.setWidth(pixels);
                // set item title
                deleteItem.setTitle(R.string.deleteButton);
                // set item title font size
                deleteItem.setTitleSize(20);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                // set a icon
                deleteItem.setIcon(android.R.drawable.ic_menu_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        listView.setMenuCreator(creator);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                try {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only OK deletes. The same listener also handles Cancel, which does
                            // nothing.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                myItems.remove(position);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("myQueueItems", new Gson().toJson(myItems));
                                editor.apply();
                                // Reloads from the just-saved preferences, so the rows and the
                                // empty-state text match storage.
                                loadList();
                            }
                        }
                    };
                    if (index == 0) {
                        editServer(position);
                    }else if (index == 1) {
                        new AlertDialog.Builder(listView.getContext())
                                .setTitle(R.string.sure_delete)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // swipe start
                System.out.println("Swipe start " + position);
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
                System.out.println("Swipe end " + position);
                // Opens the menu fully when a swipe ends, so even a short swipe shows both
                // buttons.
                listView.smoothOpenMenu(position);
            }
        });
        noServerTextView = findViewById(R.id.noServerTextView);
        // Stays visible until the first loadLiveList pass hides it.
        listProgressBar.setVisibility(View.VISIBLE);
        // reload the list and the live queue numbers every 15 seconds
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        refreshTimer = new Timer();
        // A delay of 0 runs the first load immediately. The timer thread posts the work to the UI
        // thread because both loads touch views.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadList();
                        loadLiveList();
                    }
                });
            }
        }, 0, 15000);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        adContainer = findViewById(R.id.adContainerFrameLayout);
        adView = new AdView(ListActivity.this);
        adContainer.addView(adView);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        loadBanner();
    }

    /**
     * Converts the screen width from pixels to density-independent units, as the adaptive banner
     * size expects. For example, 1080 px at density 3.0 gives 360.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (adWidthPixels / density));
    }

    public void loadList() {
        // Re-read on every call so edits saved by other screens show up.
        sharedPreferences = this.getSharedPreferences("servers", MODE_PRIVATE);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("myQueueItems", "");
        Type type = new TypeToken<List<QueueItem>>(){}.getType();
        // When nothing is stored, the previous list and adapter are kept. myItems stays null if
        // nothing was ever saved, and the next check handles that.
        if (!(json.isEmpty())) {
            myItems = gson.fromJson(json, type);
            QueueItemAdapter adapter = new QueueItemAdapter(myItems, R.layout.queue_item, this);
            listView.setAdapter(adapter);
        }
        // Empty state: show the hint and shake the add button to draw attention to it.
        if (myItems == null || myItems.isEmpty()) {
            noServerTextView.setVisibility(View.VISIBLE);
            addServerButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bigger_shake));

        }else {
            noServerTextView.setVisibility(View.GONE);
        }
    }
    
    public void loadLiveList() {
        // The hint's visibility, set by loadList, signals whether there are items to update.
        // loadList must therefore run first, as it does in refresh and in the timer.
        if (noServerTextView.getVisibility() == View.GONE) {
            //check for connection
            ConnectivityManager connMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            boolean isConnected = networkInfo != null && networkInfo.isConnected();
            if (isConnected) {
                // The argument is not read by the task, which copies myItems when it is
                // constructed.
                new UpdateQueueNum().execute("");
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
                listProgressBar.setVisibility(View.GONE);
            }
        } else {
            listProgressBar.setVisibility(View.GONE);
        }
    }

    public void refresh(View view) {
        listProgressBar.setVisibility(View.VISIBLE);
        loadList();
        loadLiveList();
    }

    public void screenTap(View view) {
        addServerButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bigger_shake));
    }

    public void editServer(int position) {
        Intent intent = new Intent(getApplicationContext(), AddEditServerActivity.class);
        intent.putExtra("position", position);
        startActivityForResult(intent, EDIT_SERVER_ACTIVITY_REQUEST);
    }

    public class UpdateQueueNum extends AsyncTask <String, Void, Integer> {
        // Taken on the UI thread when the task is made, so a reload or delete while it fetches
        // can't replace or shrink the list it walks.
        final ArrayList<QueueItem> items = new ArrayList<>(myItems);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            for (int i=0;i<items.size();i++) {
                items.get(i).getLiveQueueNumber();
            }
            // Returns the last item's number after the refresh. onPostExecute reads -1 as no
            // network, so only that last item decides whether the toast appears.
            return items.get(items.size()-1).getQueueNumber();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Rebuilt from myItems, whose items share objects with the copy above, so the fetched
            // numbers appear in the rows.
            QueueItemAdapter adapter = new QueueItemAdapter(myItems, R.layout.queue_item, listActivityObj);
            listView.setAdapter(adapter);
            sharedPreferences = getSharedPreferences("servers", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Saves the fetched numbers so the next loadList shows them before the next fetch
            // finishes.
            editor.putString("myQueueItems", new Gson().toJson(myItems));
            editor.apply();
            // QUEUE NUM == -1 = NO NETWORK
            if (integer == -1) {
                Toast.makeText(listActivityObj, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
            listProgressBar.setVisibility(View.GONE);
        }
    }

    public void addNewServer(View view) {
        Intent intent = new Intent(getApplicationContext(), AddEditServerActivity.class);
        startActivityForResult(intent, EDIT_SERVER_ACTIVITY_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled add or edit returns without a toast or reload.
        if (resultCode == RESULT_OK) {
            if (requestCode == EDIT_SERVER_ACTIVITY_REQUEST) {
                Toast.makeText(getApplicationContext(), R.string.server_saved, Toast.LENGTH_SHORT).show();
                loadList();
            }
        }
    }

    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Get the adaptive ad size.
        AdSize adSize = getAdSize();
        // Set the adaptive ad size to the ad view.
        adView.setAdSize(adSize);
        // Set the adListener.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }
        });
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first press, so holding Back does not stack
        // dialogs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // ask before quitting
            new AlertDialog.Builder(this)
                    .setTitle(R.string.sure_quit)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // Consuming the event keeps the default back handling from closing the screen without
            // confirmation.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Stops the timer before finishing so no further loads run on a closing screen. onDestroy
        // does the same for the case where the screen is destroyed without finish.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        super.onDestroy();
    }
}
