/*
 * Tests the main list of saved queues against the running server. Rows are read through row, which
 * lets the list lay out first. The list's refresh runs on a timer thread, so tests wait on the
 * progress bar or on the stored list with waitUntil instead of a single runBackground. Numbers
 * shown come from the server, not from the stored list, and each fetched number is written back to
 * it. swipeLeftAndTap drives a row's menu with raw touch events.
 */
package com.obtatec.cloudqueuemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;


import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class ListActivityTest extends AppTest {

    @Test
    public void listShowsEachQueueWithItsLiveNumberAndSavesIt() {
        // Puts 7 on the server for queue 1 before the list starts; the row then shows 7 although
        // -1 is saved, so the number comes from the server.
        new QueueItem("Front desk", server.manageUrl(1), 0).setQueueNumber(7);
        // Pharmacy is saved with 5 but shows "000", which is again the server's value.
        saveQueues(new QueueItem("Front desk", server.manageUrl(1), -1),
                new QueueItem("Pharmacy", server.manageUrl(2), 5));
        ListActivity list = startList();

        assertEquals(View.GONE, list.noServerTextView.getVisibility());
        assertEquals("1. Front desk", text(row(list, 0), R.id.queueTitle));
        // Row numbers are padded to three digits.
        assertEquals("007", text(row(list, 0), R.id.queueNumber));
        assertEquals("2. Pharmacy", text(row(list, 1), R.id.queueTitle));
        assertEquals("000", text(row(list, 1), R.id.queueNumber));
        assertEquals(7, savedQueues().get(0).getQueueNumber());

        new QueueItem("Pharmacy", server.manageUrl(2), 0).setQueueNumber(12);
        // refresh fetches again; waiting on the stored list means the new number was both fetched
        // and saved.
        list.refresh(null);
        waitUntil(() -> savedQueues().get(1).getQueueNumber() == 12);
        assertEquals("012", text(row(list, 1), R.id.queueNumber));
    }

    @Test
    public void emptyListShowsTheEmptyStateAndShakesTheAddButtonOnATap() {
        ListActivity list = startList();
        assertEquals(View.VISIBLE, list.noServerTextView.getVisibility());
        assertTrue(list.adContainer.getChildAt(0) instanceof AdView);
        // The animation is cleared first so that the one asserted next comes from the tap.
        list.addServerButton.clearAnimation();
        ((View) list.noServerTextView.getParent()).performClick();
        assertNotNull(list.addServerButton.getAnimation());
    }

    @Test
    public void offlineTheListAndTheEditButtonToastNoNetwork() {
        saveFrontDeskAndPharmacy();
        goOffline();
        // Offline, the first refresh ends with the no_network toast, which is what the wait looks
        // for.
        ListActivity list = start(ListActivity.class, null);
        waitUntil(() -> list.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));

        ShadowToast.reset();
        row(list, 0).findViewById(R.id.editButton).performClick();
        assertEquals(list.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // Offline, the edit button starts nothing.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void backAsksBeforeQuitting() {
        ListActivity list = startList();
        // Back only opens the quit dialog, and the list finishes once it is confirmed.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!list.isFinishing());
        confirm(list.getString(R.string.sure_quit));
        assertTrue(list.isFinishing());
    }

    @Test
    public void rowButtonsStepAndClearTheNumberOnTheServer() {
        saveFrontDeskAndPharmacy();
        ListActivity list = startList();

        // +1 +1 -1 leaves 1 on the server; the progress bar is awaited before the row and the
        // stored list are checked.
        row(list, 1).findViewById(R.id.addButton).performClick();
        row(list, 1).findViewById(R.id.addButton).performClick();
        row(list, 1).findViewById(R.id.subButton).performClick();
        waitUntil(() -> ListActivity.listProgressBar.getVisibility() == View.GONE);
        assertEquals(1, server.number(2));
        assertEquals("001", text(row(list, 1), R.id.queueNumber));
        assertEquals(1, savedQueues().get(1).getQueueNumber());

        // Clear needs no confirmation and sets the number to 0 on the server, on the row and in
        // the stored list.
        row(list, 1).findViewById(R.id.clearButton).performClick();
        runBackground();
        assertEquals(0, server.number(2));
        assertEquals("000", text(row(list, 1), R.id.queueNumber));
        assertEquals(0, savedQueues().get(1).getQueueNumber());
    }

    @Test
    public void editButtonOpensTheEnterNumberScreenForThatRow() {
        saveFrontDeskAndPharmacy();
        ListActivity list = startList();
        row(list, 1).findViewById(R.id.editButton).performClick();

        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(EnterNumberActivity.class.getName(), next.getComponent().getClassName());
        // The row position travels as a string extra.
        assertEquals("1", next.getStringExtra("position"));
    }

    /** Swipes the row left, as a finger would, and taps the menu item with that title. */
    void swipeLeftAndTap(ListActivity list, int position, int title) {
        View row = row(list, position);
        // The touch starts at the row's vertical middle, 5 px in from the list's right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.listView.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        list.listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves of 40 px, 10 ms apart, carry the finger 200 px to the left, where the up
        // event releases it.
        for (int step = 1; step <= 5; step++) {
            list.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10,
                    MotionEvent.ACTION_MOVE, x - step * 40, y, 0));
        }
        list.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 200, y, 0));
        ArrayList<View> items = new ArrayList<>();
        // Exactly one view in the opened row must carry the menu item's title.
        row.findViewsWithText(items, list.getString(title), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, items.size());
        items.get(0).performClick();
        shadowMainLooper().idle();
    }

    @Test
    public void swipeMenuSettingsOpensTheEditScreenForThatRow() {
        saveFrontDeskAndPharmacy();
        ListActivity list = startList();
        swipeLeftAndTap(list, 1, R.string.settingsButton);

        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(AddEditServerActivity.class.getName(), next.getComponent().getClassName());
        // Unlike the edit button, the menu passes the position as an int.
        assertEquals(1, next.getIntExtra("position", -1));
    }

    @Test
    public void swipeMenuDeleteAsksThenRemovesTheRow() {
        saveFrontDeskAndPharmacy();
        ListActivity list = startList();
        swipeLeftAndTap(list, 0, R.string.deleteButton);
        // Delete by itself only asks, and the list is unchanged until the dialog is confirmed.
        assertEquals(2, savedQueues().size());

        confirm(list.getString(R.string.sure_delete));
        assertEquals(1, savedQueues().size());
        assertEquals("Pharmacy", savedQueues().get(0).getQueueTitle());
        // Titles are numbered by position, so the remaining row is renumbered 1.
        assertEquals("1. Pharmacy", text(row(list, 0), R.id.queueTitle));

        // A refresh still fetching when the last row goes ends cleanly, and the row stays deleted.
        list.refresh(null);
        swipeLeftAndTap(list, 0, R.string.deleteButton);
        confirm(list.getString(R.string.sure_delete));
        waitUntil(() -> ListActivity.listProgressBar.getVisibility() == View.GONE);
        assertEquals(0, savedQueues().size());
    }
}
