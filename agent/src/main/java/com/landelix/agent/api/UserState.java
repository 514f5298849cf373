package com.landelix.agent.api;

/**
 * This class maintains user state throughout the running of the test
 */
public class UserState {

    /**
     * Starts at 1, not 0, and each incrementTxCount call adds one.
     */
    private int txCount = 1;

    public int getTxCount() {
        return txCount;
    }

    public synchronized void incrementTxCount() {
        txCount++;
    }

}
