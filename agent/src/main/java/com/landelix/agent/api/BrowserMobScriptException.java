/*
 * Unchecked exception for script-level failures, such as a failed Flex verification or an error
 * reported by the Flash bridge.
 */
package com.landelix.agent.api;

public class BrowserMobScriptException extends RuntimeException {
    public BrowserMobScriptException(String msg) {
        super(msg);
    }

    public BrowserMobScriptException(Exception e) {
        super(e);
    }

    public BrowserMobScriptException(String msg, Exception e) {
        super(msg, e);
    }
}
