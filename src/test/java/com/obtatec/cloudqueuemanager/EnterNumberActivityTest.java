/*
 * Tests the enter-number screen, reached through a list row's edit button with the two usual
 * queues saved. The numpad keys are found by their view tags, so press sends the same clicks a
 * user would. After a send or a step, runBackground must run before the server or the stored list
 * is checked. assertReturnsToList then shows that the screen closed and reopened the list.
 */
package com.obtatec.cloudqueuemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EnterNumberActivityTest extends AppTest {

    /** Opens the enter-number screen from the list row's edit button, as the app does. */
    EnterNumberActivity openFromRow(int position) {
        saveFrontDeskAndPharmacy();
        ListActivity list = startList();
        // The edit click starts an intent carrying the row position, and that intent is reused
        // unchanged to start the screen.
        row(list, position).findViewById(R.id.editButton).performClick();
        return start(EnterNumberActivity.class, shadowOf(list).getNextStartedActivity());
    }

    static void press(EnterNumberActivity screen, String... keys) {
        for (String key : keys) {
            // Keys are looked up by tag on the whole window, for example "4", "backspace" or
            // "clear".
            screen.getWindow().getDecorView().findViewWithTag(key).performClick();
        }
    }

    static void assertReturnsToList(EnterNumberActivity screen) {
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Leaving starts ListActivity anew rather than only finishing.
        assertEquals(ListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aNumberTypedOnTheNumpadIsSentToTheServer() {
        EnterNumberActivity screen = openFromRow(1);
        assertEquals("[2] Pharmacy", screen.currentItemName.getText().toString());
        // The current number is padded to three digits, so 0 shows as "000".
        assertEquals("000", screen.currentNum.getText().toString());

        press(screen, "4", "2");
        screen.send_button.performClick();
        runBackground();

        assertEquals(42, server.number(2));
        assertEquals(42, savedQueues().get(1).getQueueNumber());
        assertReturnsToList(screen);
    }

    @Test
    public void theNumpadTypesFourDigitsAtMostWithNoLeadingZero() {
        EnterNumberActivity screen = openFromRow(0);
        // The leading 0 is dropped, and the next four digits fill the field.
        press(screen, "0", "1", "2", "3", "4");
        assertEquals("1234", screen.newNum.getText().toString());

        // A fifth digit is refused with the max toast and an animation on the field.
        press(screen, "5");
        assertEquals("1234", screen.newNum.getText().toString());
        assertEquals(screen.getString(R.string.max_num), ShadowToast.getTextOfLatestToast());
        assertNotNull(screen.newNum.getAnimation());

        press(screen, "backspace");
        assertEquals("123", screen.newNum.getText().toString());
        press(screen, "clear");
        assertEquals("", screen.newNum.getText().toString());
    }

    @Test
    public void prevAndNextWrapAroundTheQueues() {
        EnterNumberActivity screen = openFromRow(1);
        // From the last queue, next wraps round to the first; two prevs from the first go to the
        // second and back to the first.
        screen.nextItem(null);
        assertEquals("[1] Front desk", screen.currentItemName.getText().toString());
        screen.prevItem(null);
        screen.prevItem(null);
        assertEquals("[1] Front desk", screen.currentItemName.getText().toString());
    }

    @Test
    public void withOneQueuePrevAndNextShake() {
        saveQueues(new QueueItem("Front desk", server.manageUrl(1), 0));
        // Here the position is a string extra, the same as the list's edit button sends.
        EnterNumberActivity screen = start(EnterNumberActivity.class, new Intent().putExtra("position", "0"));
        screen.nextItem(null);
        // With a single queue there is nowhere to move, so the name shakes and stays the same.
        assertNotNull(screen.currentItemName.getAnimation());
        assertEquals("[1] Front desk", screen.currentItemName.getText().toString());
    }

    @Test
    public void plusMinusAndAllClearChangeTheNumberOnTheServer() {
        EnterNumberActivity screen = openFromRow(0);
        // Two pluses and a minus leave 1 on the server: 0 + 1 + 1 - 1.
        screen.plus1_button.performClick();
        screen.plus1_button.performClick();
        screen.sub1_button.performClick();
        runBackground();
        assertEquals(1, server.number(1));
        assertEquals("001", screen.currentNum.getText().toString());

        screen.ac_button.performClick();
        // All clear asks first, and the number goes to zero only once the dialog is confirmed.
        confirm(screen.getString(R.string.sure_zero));
        runBackground();
        assertEquals(0, server.number(1));
        assertEquals("000", screen.currentNum.getText().toString());

        // The back key also returns to the list.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertReturnsToList(screen);
    }

    @Test
    public void offlineSendAndAllClearToastNoNetwork() {
        EnterNumberActivity screen = openFromRow(0);
        goOffline();
        press(screen, "7");
        // Offline, with 7 typed, both send and all clear must toast no_network; afterwards the
        // server still holds 0 and nothing has been started.
        for (int button : new int[]{R.id.send_button, R.id.ac_button}) {
            // Reset so that the second button cannot pass on the first button's toast.
            ShadowToast.reset();
            screen.findViewById(button).performClick();
            runBackground();
            assertEquals(screen.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, server.number(1));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
