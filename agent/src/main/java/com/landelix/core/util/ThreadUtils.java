package com.landelix.core.util;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {

    public interface WaitCondition {
        /**
         * Receives the milliseconds elapsed since waitFor started.
         */
        boolean checkCondition(long elapsedTimeInMs);
    }

    /**
     * An interrupt ends the sleep early and stays set on the thread.
     */
    public static void sleep(TimeUnit unit, long duration) {
        try {
            unit.sleep(duration);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean waitFor(WaitCondition condition) {
        // With no practical timeout, this returns false only when the thread is interrupted.
        return waitFor(condition, TimeUnit.MILLISECONDS, Long.MAX_VALUE);
    }

    public static boolean waitFor(WaitCondition condition, TimeUnit timeUnit, long timeout) {
        // Polls every 100 ms.
        return waitFor(condition, timeUnit, timeout, TimeUnit.MILLISECONDS, 100);
    }

    /**
     * Checks the condition at once and then every poll interval.
     *
     * @return true once the condition holds, false when the timeout passes first or the thread is
     * interrupted
     */
    public static boolean waitFor(WaitCondition condition, TimeUnit timeUnit, long timeout, TimeUnit pollUnit, long poll) {
        long start = System.currentTimeMillis();
        // toMillis saturates at Long.MAX_VALUE, so a huge timeout simply never expires.
        long timeoutMs = timeUnit.toMillis(timeout);
        while (true) {
            long elapsed = System.currentTimeMillis() - start;
            // The check comes before the timeout test, so a timeout of 0 still gets one check.
            if (condition.checkCondition(elapsed)) {
                return true;
            }
            // sleep re-sets the interrupt flag, so an interrupted sleep ends the loop here after
            // one more check.
            if (elapsed >= timeoutMs || Thread.currentThread().isInterrupted()) {
                return false;
            }
            // The wait can overrun the timeout by up to one poll. With a 250 ms timeout and a 100
            // ms poll, checks run at about 0, 100, 200 and 300 ms before returning false.
            sleep(pollUnit, poll);
        }
    }

    public static String dumpAllThreads() {
        StringBuilder sb = new StringBuilder("Thread dump:\n");
        // This is a snapshot of live threads, in no set order.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            sb.append('"').append(entry.getKey().getName()).append("\" ").append(entry.getKey().getState()).append('\n');
            for (StackTraceElement element : entry.getValue()) {
                sb.append("\tat ").append(element).append('\n');
            }
        }
        return sb.toString();
    }
}
