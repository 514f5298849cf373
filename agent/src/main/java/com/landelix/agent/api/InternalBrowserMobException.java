/*
 * Unchecked exception for errors inside the agent itself, with or without a cause.
 */
package com.landelix.agent.api;

public class InternalBrowserMobException extends RuntimeException {
    public InternalBrowserMobException(String msg) {
        super(msg);
    }

    public InternalBrowserMobException(String msg, Throwable e) {
        super(msg, e);
    }
}
