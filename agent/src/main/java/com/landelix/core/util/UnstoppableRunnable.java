package com.landelix.core.util;

/**
 * A Runnable whose failures are logged rather than thrown, so a scheduled repeat keeps running.
 */
public abstract class UnstoppableRunnable implements Runnable {
    private static final Log LOG = new Log();

    public void run() {
        try {
            runSafely();
        } catch (Throwable t) {
            LOG.severe("Unexpected error in %s", t, getClass().getName());
        }
    }

    /**
     * The task's work goes here, and it may throw checked exceptions.
     */
    protected abstract void runSafely() throws Exception;
}
