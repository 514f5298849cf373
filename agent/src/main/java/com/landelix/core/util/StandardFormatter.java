/*
 * Formats log records as plain text lines for java.util.logging handlers, adding the thrown
 * exception's full stack trace when a record has one.
 */
package com.landelix.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: time, level, thread, logger and message, then any stack trace.
 */
public class StandardFormatter extends Formatter {
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

    /**
     * Synchronized because every call shares one SimpleDateFormat instance, and that class keeps
     * mutable state.
     */
    @Override
    public synchronized String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        // formatMessage fills in any record parameters, and the thread named is whichever one
        // calls format.
        sb.append(format.format(new Date(record.getMillis()))).append(' ')
                .append(record.getLevel()).append(" [").append(Thread.currentThread().getName()).append("] ")
                .append(record.getLoggerName()).append(" - ").append(formatMessage(record)).append('\n');
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            sb.append(trace);
        }
        return sb.toString();
    }
}
