/*
 * Base of the app's tests. Each test gets a fresh QueueServer on a free port and a paused executor
 * that holds every AsyncTask until runBackground or waitUntil drains it. start records each
 * activity controller so that stopAll can tear down those still alive, then stop the executor and
 * the server. The rest are helpers that read views and dialogs and that read or write the stored
 * queue list, kept as JSON in the "servers" preferences.
 */
package com.obtatec.cloudqueuemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import queueserver.QueueServer;

/**
 * Runs the app against the stand-in queue server of stubs/, with "Front desk" as queue 1 and
 * "Pharmacy" as queue 2, and the app's background tasks run when a test says so.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Password the server is made with; the import tests type it into the password field.
     */
    static final String PASSWORD = "secret";
    QueueServer server;
    PausedExecutorService background = new PausedExecutorService();
    List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which tests read back through server.port().
        server = new QueueServer(0, PASSWORD, "Front desk", "Pharmacy");
        // From here on, AsyncTasks wait in background and run only when a test drains it.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopAll() {
        for (ActivityController<?> controller : started) {
            // Activities that a test has already destroyed are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Drops tasks that never ran, so none of them carries over into the next test.
        background.shutdownNow();
        server.stop();
    }

    <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup takes the activity through create, start and resume until it is visible.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Starts the list and lets its first refresh tick, which runs on a timer thread, finish. */
    ListActivity startList() {
        final ListActivity list = start(ListActivity.class, null);
        waitUntil(() -> ListActivity.listProgressBar.getVisibility() == View.GONE);
        return list;
    }

    /** Runs queued background tasks and main-thread messages until done holds (5 s at most). */
    void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            runBackground();
            // Yields so that the list's timer thread, which the paused executor does not drive,
            // can post its work to the main looper.
            Thread.yield();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Alternates idling the main looper and running queued tasks, because a task's result is
     * posted to the main thread and its handler may queue more tasks. It stops after a pass that
     * ran no task.
     */
    void runBackground() {
        do {
            shadowMainLooper().idle();
        } while (background.runAll() > 0);
    }

    static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static View row(ListActivity list, int position) {
        // Lets 100 ms of main-thread time pass so the list lays out its rows before a child is
        // read.
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        // getChildAt counts only visible children, so the position is shifted by the first visible
        // one: position 3 with first visible 1 is child 2.
        return list.listView.getChildAt(position - list.listView.getFirstVisiblePosition());
    }

    static void confirm(String expectedTitle) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(expectedTitle, title(dialog));
        // Clicks the positive button and idles so that its click handler has run before this
        // returns.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
    }

    void saveFrontDeskAndPharmacy() {
        saveQueues(new QueueItem("Front desk", server.manageUrl(1), 0),
                new QueueItem("Pharmacy", server.manageUrl(2), 0));
    }

    SharedPreferences servers() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("servers", Context.MODE_PRIVATE);
    }

    void saveQueues(QueueItem... items) {
        // commit writes synchronously, so an activity started next reads the list.
        servers().edit().putString("myQueueItems", new Gson().toJson(Arrays.asList(items))).commit();
    }

    List<QueueItem> savedQueues() {
        // A missing key reads as an empty list.
        return new Gson().fromJson(servers().getString("myQueueItems", "[]"),
                new TypeToken<List<QueueItem>>() {}.getType());
    }

    void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app sees that it is offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
