/*
 * The callback EventSink dispatches to, given an event's source and arguments.
 */
package com.landelix.core.event;

public interface EventHandler {
    void handle(Object eventSource, Object eventArgs) throws Exception;
}
