package com.landelix.core.rhino;

/**
 * Ends a running script that was asked to stop.
 */
public class StoppedExecutionException extends RuntimeException {
    /**
     * Unchecked, so it passes out of the script run without being declared.
     */
    public StoppedExecutionException(String message) {
        super(message);
    }
}
