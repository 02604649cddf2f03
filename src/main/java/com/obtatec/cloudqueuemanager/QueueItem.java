/*
 * Models one named queue held at a manager address and keeps the last number received for it. Each
 * mutator builds a two-element parameter array of the address and a query string, passes it to
 * GetQueueNumber.getQueNum, and stores the parsed integer reply, so the local value follows the
 * reply rather than the requested value.
 */
package com.obtatec.cloudqueuemanager;

public class QueueItem {

    private final String queueTitle;
    private final String queueManagerUrl;
    /**
     * Not final because each remote call overwrites it; it keeps its old value whenever the call
     * or the integer parse throws, since the exception is only printed.
     */
    private int queueNumber;

    public QueueItem(String queueTitle, String queueManagerUrl, int queueNumber) {
        this.queueTitle = queueTitle;
        this.queueManagerUrl = queueManagerUrl;
        this.queueNumber = queueNumber;
    }

    public String getQueueTitle() {
        return queueTitle;
    }

    public String getQueueManagerUrl() {
        return queueManagerUrl;
    }

    public int getQueueNumber() { return queueNumber; }

    /**
     * Clamps the request before sending it, so -5 is sent as 0 and 12000 as 9999, but the stored
     * value still comes from the reply.
     */
    public void setQueueNumber(int newNumber) {

        // Number can't be less than zero
        if(newNumber < 0) {
            newNumber = 0;
        } else if(newNumber > 9999) {
            // Number can't be greater than 9999
            newNumber = 9999;
        }

        GetQueueNumber queNum = new GetQueueNumber();
        String[] params = new String[2];
        params[0] = queueManagerUrl;
        params[1] = "key=set&action=num&num="+newNumber;

        try {
            queueNumber = Integer.parseInt(queNum.getQueNum(params));
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Despite the name it returns nothing; it refreshes queueNumber from the reply to a query that
     * carries no num value.
     */
    public void getLiveQueueNumber() {

        GetQueueNumber queNum = new GetQueueNumber();
        String[] params = new String[2];
        params[0] = queueManagerUrl;
        params[1] = "key=set&action=num";

        try {
            queueNumber = Integer.parseInt(queNum.getQueNum(params));
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    public void incrementQueueNumber() {

        GetQueueNumber queNum = new GetQueueNumber();
        String[] params = new String[2];
        params[0] = queueManagerUrl;
        params[1] = "key=set&action=add";

        try {
            queueNumber = Integer.parseInt(queNum.getQueNum(params));
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    public void decrementQueueNumber() {

        GetQueueNumber queNum = new GetQueueNumber();
        String[] params = new String[2];
        params[0] = queueManagerUrl;
        params[1] = "key=set&action=sub";

        try {
            queueNumber = Integer.parseInt(queNum.getQueNum(params));
        } catch(Exception e) {
            e.printStackTrace();
        }

    }
}
