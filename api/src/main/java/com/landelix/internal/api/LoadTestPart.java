package com.landelix.internal.api;

import java.io.Serializable;

/**
 * One part of a load test's plan: its type, its length in minutes and its user count at the end.
 */
public class LoadTestPart implements Serializable {
    private LoadTestPartType type;
    private int duration;
    /**
     * A FLAT part holds this count; a RAMP part reaches it at the part's end.
     */
    private int maxUsers;

    public LoadTestPart(LoadTestPartType type, int duration, int maxUsers) {
        this.type = type;
        this.duration = duration;
        this.maxUsers = maxUsers;
    }

    public LoadTestPartType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getMaxUsers() {
        return maxUsers;
    }
}
