package com.landelix.core.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handlers of one event, called in the order they were added.
 */
public class EventSink {
    /**
     * Copy-on-write, so adding during a dispatch raises no ConcurrentModificationException. The
     * running dispatch does not call the new handler.
     */
    private final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();

    public void add(EventHandler handler) {
        handlers.add(handler);
    }

    /**
     * Every handler is called even when one fails; the first failure is thrown afterwards.
     */
    public void dispatch(Object eventSource, Object eventArgs) throws Exception {
        Exception first = null;
        for (EventHandler handler : handlers) {
            try {
                handler.handle(eventSource, eventArgs);
            } catch (Exception e) {
                if (first == null) {
                    first = e;
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }
}
