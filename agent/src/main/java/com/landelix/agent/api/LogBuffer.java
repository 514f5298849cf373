/*
 * Sends each log message to any of three outputs chosen at construction: the application log,
 * standard output and an in-memory buffer that the caller can read through getBuffer.
 */
package com.landelix.agent.api;

import com.landelix.core.util.Log;

public class LogBuffer {
    private static final Log LOG = new Log();

    private boolean useLog = false;
    private boolean useConsole = false;
    private boolean useBuffer = false;
    private StringBuilder buffer = new StringBuilder();

    public LogBuffer(boolean useConsole, boolean useBuffer, boolean useLog) {
        this.useConsole = useConsole;
        this.useBuffer = useBuffer;
        this.useLog = useLog;
    }

    public StringBuilder getBuffer() {
        return buffer;
    }

    public void log(String msg) {
        if (useLog) {
            LOG.info(msg);
        }

        if (useConsole) {
            System.out.println(msg);
        }

        if (useBuffer) {
            buffer.append(msg).append("\n");
            // The limit is 200 * 1024 = 204800 characters. The message that crosses it is kept in
            // full, then a notice is appended and buffering stops for the rest of this object's
            // life, while the log and console outputs continue.
            if (buffer.length() > 200 * 1024) {
                useBuffer = false;
                buffer.append("\n\nLog buffer full, no more log messages will be captured\n");
            }
        }
    }
}
