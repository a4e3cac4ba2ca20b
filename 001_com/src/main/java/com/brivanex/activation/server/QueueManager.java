package com.brivanex.activation.server;

import java.util.Vector;

/**
 * A Queue Manager.
 * Saves diagnostic and event messages in the associated vector and then passes
 * them to handle() on its own thread.
 */
public abstract class QueueManager extends Thread {

    private Vector queue;
    private Object mutex;
    /**
     * Diagnostic messages are handled in batches of at most 100.
     */
    private int MAXIMUM_SIZE = 100;
    private StringBuffer diagMsg = null;
    protected int type = 0;
    /**
     * type defaults to 0, so behaviour follows DIAG_LOG unless a subclass sets EVENT_LOG.
     */
    protected int DIAG_LOG = 0;
    protected int EVENT_LOG = 1;

    public QueueManager () {
        queue = new Vector();
        mutex = new Object();
        diagMsg = new StringBuffer(2048);
    }

    public abstract void handle(Object obj) throws Exception;

    public void add(Object obj) {
        // The Vector is synchronized, so callers on any thread may add.
        queue.add(obj);
        synchronized(mutex) {
            mutex.notify();
        }
    }

    private Object retrieve() {
        // The loop rechecks the size, so an interrupt or early wakeup just waits again. The size is
        // checked again under the mutex, so an add and notify just before the wait are not lost.
        while (queue.size() == 0) {
            synchronized(mutex) {
                try {
                    if (queue.size() == 0)
                        mutex.wait();
                } catch(InterruptedException e) {
                }
            }
        }
        // With 250 queued, 100 are joined now and the rest on later calls.
        if (type == DIAG_LOG) {
            int size = queue.size();
            if ( size > MAXIMUM_SIZE ) size = MAXIMUM_SIZE;
            return retrieve(size);
        }
        else
            return queue.remove(0);
    }

    // joins the next size diagnostic messages into one newline-separated block
    private Object retrieve(int size) {
        diagMsg.delete(0,diagMsg.length());
        // size is at least 1 here, so the last message is taken without a trailing newline.
        for(int i=0;i<size-1;i++) {
            diagMsg.append((String)queue.remove(0));
            diagMsg.append("\n");
        }
        diagMsg.append((String)queue.remove(0));
        return diagMsg.toString();
    }

    public void run() {
        while (true) {
            try {
                handle(retrieve());
                Thread.yield();
            }
            catch (Exception ex) {
                System.err.println("Exception in QueueManager: " + ex);
            }
        }
    }

}
