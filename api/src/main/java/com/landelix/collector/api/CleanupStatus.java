package com.landelix.collector.api;

import java.io.Serializable;

/**
 * Cleanup progress of a stopping agent, sent with each cleanup heartbeat.
 */
public class CleanupStatus implements Serializable {
    /**
     * False until set, so a new status reports cleanup as not done.
     */
    private boolean done;

    public CleanupStatus() {
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
