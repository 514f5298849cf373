package com.landelix.agent.selenium;

import com.landelix.core.util.Log;
import com.landelix.core.util.ThreadUtils;

import java.util.concurrent.TimeUnit;

/**
 * Background thread that every 5 seconds asks the executor to check its timeout, until stop() is
 * called or the executor reports stopped.
 */
public class TimeLimiter implements Runnable {
    private static Log LOG = new Log();

    private JavaScriptExecutor executor;
    /**
     * Written by stop() and read by the polling thread, hence volatile.
     */
    private volatile boolean started = false;

    public TimeLimiter(JavaScriptExecutor executor) {
        this.executor = executor;
        this.started = true;
        // The thread starts from the constructor, so polling begins as soon as the object exists;
        // start() adds nothing.
        new Thread(this, "Time Limiter Thread").start();
    }

    public void start() {

    }

    public void stop() {
        started = false;
    }

    @Override
    public void run() {
        while (started) {
            // Exit the loop if the script is stopped
            try {
                // A failed stopped-check is logged and the loop goes on to the timeout check.
                if (executor.isStopped()) {
                    return;
                }
            } catch (Exception e) {
                LOG.severe("Could not check if the script executor is stopped!", e);
            }

            // Check if the executor has timed out
            try {
                executor.checkTimeout();
            } catch (Throwable t) {
                LOG.warn("Could not check timeout", t);
            }
            ThreadUtils.sleep(TimeUnit.SECONDS, 5);
        }
    }
}
