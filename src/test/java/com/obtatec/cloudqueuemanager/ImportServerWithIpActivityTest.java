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

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import queueserver.QueueServer;

public class ImportServerWithIpActivityTest extends AppTest {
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
        assertEquals("\n-Front desk\n-Pharmacy",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        assertEquals(2, savedQueues().size());
        assertEquals(server.manageUrl(2), savedQueues().get(1).getQueueManagerUrl());
        assertEquals(screen.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
        assertTrue(screen.isFinishing());
        Intent fresh = shadowOf(screen).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), fresh.getComponent().getClassName());
    }

    @Test
    public void aQueueAlreadySavedAsksToReplaceAndCancelKeepsTheList() {
        saveQueues(new QueueItem("Old name", server.manageUrl(1), 0));
        ImportServerWithIpActivity screen = openImport();
        AlertDialog dialog = importFrom(screen, "127.0.0.1", String.valueOf(server.port()), PASSWORD);
        assertEquals(screen.getString(R.string.sure_replace),
                title(dialog));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowMainLooper().idle();
        assertEquals(1, savedQueues().size());
        assertEquals("Old name", savedQueues().get(0).getQueueTitle());
    }

    @Test
    public void emptyFieldsWrongPasswordAndEmptyQueuesAreRefused() throws Exception {
        ImportServerWithIpActivity screen = openImport();
        String port = String.valueOf(server.port());
        QueueServer unused = new QueueServer(0, PASSWORD);
        String[][] refusals = {
                {"", port, PASSWORD, screen.getString(R.string.cannot_empty)},
                {"127.0.0.1", port, "", screen.getString(R.string.cannot_empty)},
                {"127.0.0.1", port, "wrong", screen.getString(R.string.ip_connect_fail)},
                {"127.0.0.1", String.valueOf(unused.port()), PASSWORD, screen.getString(R.string.empty_values)}};
        try {
            for (String[] refusal : refusals) {
                assertNull(importFrom(screen, refusal[0], refusal[1], refusal[2]));
                assertEquals(refusal[3], ShadowToast.getTextOfLatestToast());
            }
        } finally {
            unused.stop();
        }
        assertEquals(0, savedQueues().size());
    }
}
