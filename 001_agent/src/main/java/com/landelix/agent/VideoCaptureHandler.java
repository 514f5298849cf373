package com.landelix.agent;

import com.landelix.core.event.EventHandler;

/**
 * Records the user's display during FULL transactions.
 */
public class VideoCaptureHandler {

    public static class OnBeginTransaction implements EventHandler {
        public void handle(Object eventSource, Object eventArgs) throws Exception {
        }
    }

    public static class OnEndTransaction implements EventHandler {
        public void handle(Object eventSource, Object eventArgs) throws Exception {
        }
    }

    public static class OnUniqueTransactionError implements EventHandler {
        public void handle(Object eventSource, Object eventArgs) throws Exception {
        }
    }
}
