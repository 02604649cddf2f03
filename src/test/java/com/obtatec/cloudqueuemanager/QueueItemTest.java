/*
 * Checks that QueueItem reads, sets and steps its queue number through the manage URL of the
 * server inherited from AppTest, that out-of-range numbers come back clamped to 0..9999, and that
 * a failed call keeps the last known number.
 */
package com.obtatec.cloudqueuemanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QueueItemTest extends AppTest {

    @Test
    public void theNumberIsReadSetAndSteppedOnTheServer() {
        QueueItem item = new QueueItem("Front desk", server.manageUrl(1), -1);
        // The live read replaces the -1 given to the constructor with the server's number.
        item.getLiveQueueNumber();
        assertEquals(0, item.getQueueNumber());
        item.setQueueNumber(41);
        item.incrementQueueNumber();
        assertEquals(42, item.getQueueNumber());
        item.decrementQueueNumber();
        item.decrementQueueNumber();
        // Two steps down from 42 leave 40, both on the server and in the item.
        assertEquals(40, server.number(1));
        assertEquals(40, item.getQueueNumber());
    }

    @Test
    public void aSetNumberIsClampedToFourDigits() {
        QueueItem item = new QueueItem("Front desk", server.manageUrl(1), 0);
        item.setQueueNumber(12000);
        assertEquals(9999, server.number(1));
        assertEquals(9999, item.getQueueNumber());
        item.setQueueNumber(-5);
        assertEquals(0, server.number(1));
        assertEquals(0, item.getQueueNumber());
    }

    @Test
    public void aFailedCallLeavesTheNumberAsItWas() {
        // Each URL fails differently: loopback port 1, a path this server answers with 404, and a
        // non-HTTP scheme.
        String[] urls = {"http://127.0.0.1:1/manage/1", "http://127.0.0.1:" + server.port() + "/nothing",
                "ftp://127.0.0.1/manage/1"};
        for (String url : urls) {
            QueueItem item = new QueueItem("Front desk", url, 5);
            item.getLiveQueueNumber();
            item.incrementQueueNumber();
            item.setQueueNumber(9);
            assertEquals(5, item.getQueueNumber());
        }
    }
}
