/*
 * One second's totals of transactions: count, failures, active time and bytes, plus the peak of
 * active users. A slice is stamped with the second its first transaction ended. Transactions are
 * merged into it one by one, and slices of the same second are merged together.
 */
package com.landelix.internal.api;

import java.io.Serializable;
import java.util.Date;

/**
 * Transactions that ended within one second, with the most users active then.
 */
public class Slice implements Serializable {
    private Date time;
    private int activeUsers;
    private int totalTxsRan;
    private int failedTxs;
    private long timeActive;
    private long bytes;

    /**
     * For Hessian, which builds the slice before it sets the fields.
     */
    private Slice() {
    }

    public Slice(Date end) {
        // Cuts the end time down to its whole second, e.g. 12345 ms becomes 12000 ms, so all
        // transactions ending in that second share one time.
        this.time = new Date(end.getTime() / 1000 * 1000);
    }

    public Date getTime() {
        return time;
    }

    public int getActiveUsers() {
        return activeUsers;
    }

    public void setActiveUsers(int activeUsers) {
        this.activeUsers = activeUsers;
    }

    /**
     * Adds one transaction: the run count always goes up, failures only when the transaction did
     * not succeed, and its active time and bytes are summed.
     */
    public void merge(Transaction tx) {
        totalTxsRan++;
        if (!tx.isSuccess()) {
            failedTxs++;
        }
        timeActive += tx.getTimeActive();
        bytes += tx.getBytes();
    }

    void merge(Slice other) {
        // Active users are a peak, so merging keeps the larger value; the other fields are sums.
        activeUsers = Math.max(activeUsers, other.activeUsers);
        totalTxsRan += other.totalTxsRan;
        failedTxs += other.failedTxs;
        timeActive += other.timeActive;
        bytes += other.bytes;
    }

    public int getTotalTxsRan() {
        return totalTxsRan;
    }

    public int getFailedTxs() {
        return failedTxs;
    }

    public long getTimeActive() {
        return timeActive;
    }

    public long getBytes() {
        return bytes;
    }
}
