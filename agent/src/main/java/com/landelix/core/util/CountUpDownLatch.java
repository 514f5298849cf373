package com.landelix.core.util;

import java.util.concurrent.TimeUnit;

/**
 * Counts work in flight; await returns once the count is back to zero.
 */
public class CountUpDownLatch {
    private int count;

    public synchronized void countUp() {
        count++;
    }

    public synchronized void countDown() {
        // Never goes below zero; an extra countDown leaves the count at 0 and wakes the waiters
        // again.
        if (count > 0) {
            count--;
        }
        if (count == 0) {
            notifyAll();
        }
    }

    /**
     * @return true when the count reached zero, false when the timeout passed first
     */
    public synchronized boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        // The deadline is wall-clock time, so changing the system clock lengthens or shortens the
        // wait.
        long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
        while (count > 0) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            // wait can return early, so the loop checks the count and the time left again.
            wait(left);
        }
        return true;
    }
}
