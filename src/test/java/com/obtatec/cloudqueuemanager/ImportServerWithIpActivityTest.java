/*
 * Tests importing all of a server's queues from its address, port and password. openImport reaches
 * the screen through the same clicks as a user and keeps the list in a field so that tests can see
 * it finish. importFrom fills the three fields, saves, drains background work and returns the
 * dialog shown, or null if none was shown. The tests cover the found-queues dialog, the replace
 * question when a queue's URL is already saved, and inputs that are refused with a toast.
 */
package com.obtatec.cloudqueuemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import queueserver.QueueServer;

public class ImportServerWithIpActivityTest extends AppTest {
    /**
     * List opened by openImport; a completed import must finish it.
     */
    ListActivity list;

    /** Opens the import screen as the app does: list, add screen, import by address. */
    ImportServerWithIpActivity openImport() {
        list = startList();
        list.addServerButton.performClick();
        AddEditServerActivity add = start(AddEditServerActivity.class, shadowOf(list).getNextStartedActivity());
        add.goToImportIp(null);
        return start(ImportServerWithIpActivity.class, shadowOf(add).getNextStartedActivity());
    }

    AlertDialog importFrom(ImportServerWithIpActivity screen, String ip, String port, String password) {
        // Cleared so that a refused import returns null instead of an earlier dialog.
        ShadowDialog.reset();
        screen.ipEditText.setText(ip);
        screen.portEditText.setText(port);
        screen.pwdEditText.setText(password);
        screen.onSave(null);
        runBackground();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void bothQueuesAreFoundImportedAndListed() {
        ImportServerWithIpActivity screen = openImport();
        AlertDialog dialog = importFrom(screen, "127.0.0.1", String.valueOf(server.port()), PASSWORD);
        assertEquals(screen.getString(R.string.found_queues),
                title(dialog));
        // The message lists each found title on its own line after a leading newline.
        assertEquals("\n-Front desk\n-Pharmacy",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that the positive click's saving and toast have happened before the asserts.
        shadowMainLooper().idle();
        assertEquals(2, savedQueues().size());
        assertEquals(server.manageUrl(2), savedQueues().get(1).getQueueManagerUrl());
        assertEquals(screen.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
        // Both the old list and the import screen finish, and a new ListActivity is started to
        // show the imported queues.
        assertTrue(list.isFinishing());
        assertTrue(screen.isFinishing());
        Intent fresh = shadowOf(screen).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), fresh.getComponent().getClassName());
    }

    @Test
    public void aQueueAlreadySavedAsksToReplaceAndCancelKeepsTheList() throws Exception {
        // "Old name" is saved with queue 1's URL, so the import finds a queue that is already
        // present.
        saveQueues(new QueueItem("Old name", server.manageUrl(1), 0));
        ImportServerWithIpActivity screen = openImport();
        AlertDialog dialog = importFrom(screen, "127.0.0.1", String.valueOf(server.port()), PASSWORD);
        assertEquals(screen.getString(R.string.sure_replace),
                title(dialog));

        // Cancel leaves the stored list as it was, with the old title kept.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowMainLooper().idle();
        assertEquals(1, savedQueues().size());
        assertEquals("Old name", savedQueues().get(0).getQueueTitle());

        // The next import, from another server, adds only its own queue to the stored list.
        QueueServer lab = new QueueServer(0, PASSWORD, "Lab");
        try {
            dialog = importFrom(screen, "127.0.0.1", String.valueOf(lab.port()), PASSWORD);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowMainLooper().idle();
        } finally {
            lab.stop();
        }
        assertEquals(2, savedQueues().size());
        assertEquals(Arrays.asList("Old name", "Lab"),
                Arrays.asList(savedQueues().get(0).getQueueTitle(), savedQueues().get(1).getQueueTitle()));
    }

    /** A server that lists one queue whose manage URL nothing answers. */
    static HttpServer listingAnUnreachableQueue() throws IOException {
        // Listens on the loopback at a free port, which tests read back with
        // getAddress().getPort().
        HttpServer listing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        listing.createContext("/queue/json", exchange -> {
            // queue1 has a title but points at port 1 on the loopback, and queue2 is blank; the
            // refusal expected for this listing is ip_connect_fail.
            byte[] body = ("{\"queue1\":{\"title\":\"Front desk\",\"manage\":\"http://127.0.0.1:1/manage/1\"},"
                    + "\"queue2\":{\"title\":\"\",\"manage\":\"\"}}").getBytes(StandardCharsets.UTF_8);
            // The length is known beforehand, so the body is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        listing.start();
        return listing;
    }

    @Test
    public void emptyFieldsWrongPasswordAndEmptyQueuesAreRefused() throws Exception {
        ImportServerWithIpActivity screen = openImport();
        String port = String.valueOf(server.port());
        // A server made with no queue names; importing from it must raise empty_values.
        QueueServer unused = new QueueServer(0, PASSWORD);
        HttpServer unreachable = listingAnUnreachableQueue();
        // Each row holds an address, a port, a password and the toast expected. An empty address
        // or password gives cannot_empty, a wrong password and the unreachable listing give
        // ip_connect_fail, and a server without queues gives empty_values.
        String[][] refusals = {
                {"", port, PASSWORD, screen.getString(R.string.cannot_empty)},
                {"127.0.0.1", port, "", screen.getString(R.string.cannot_empty)},
                {"127.0.0.1", port, "wrong", screen.getString(R.string.ip_connect_fail)},
                {"127.0.0.1", String.valueOf(unused.port()), PASSWORD, screen.getString(R.string.empty_values)},
                {"127.0.0.1", String.valueOf(unreachable.getAddress().getPort()), PASSWORD,
                        screen.getString(R.string.ip_connect_fail)}};
        try {
            for (String[] refusal : refusals) {
                // No refusal may show a dialog.
                assertNull(importFrom(screen, refusal[0], refusal[1], refusal[2]));
                assertEquals(refusal[3], ShadowToast.getTextOfLatestToast());
            }
        } finally {
            unused.stop();
            // 0 stops the listing server at once, without waiting for open exchanges.
            unreachable.stop(0);
        }
        // None of the refused imports stored anything.
        assertEquals(0, savedQueues().size());
    }
}
