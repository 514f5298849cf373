package com.landelix.core.rhino;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * A Rhino context that can be told to stop the script it runs; the script then ends with a
 * StoppedExecutionException at its next instructions. reset() readies it for the next script.
 */
public class StoppableContext extends Context {
    /**
     * Volatile because stop() comes from another thread than the one running the script.
     */
    private volatile boolean stopped;

    public StoppableContext(ContextFactory factory) {
        super(factory);
    }

    public void stop() {
        stopped = true;
    }

    /**
     * Without a reset, the next script on this context ends at its first check.
     */
    public void reset() {
        stopped = false;
    }

    boolean isStopped() {
        return stopped;
    }
}
