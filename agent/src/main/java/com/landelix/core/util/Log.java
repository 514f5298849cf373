/*
 * Wraps a java.util.logging Logger named after whichever class builds it. Each level method
 * formats its printf pattern only when that level is enabled, then hands the text and any
 * Throwable to logp; debug and fine log at the same level.
 */
package com.landelix.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * java.util.logging under the name of the class that creates it. Messages are printf patterns
 * filled from the arguments; a Throwable given second is logged with its stack trace.
 */
public class Log {
    private final Logger logger;

    public Log() {
        // Frame 0 is this constructor and frame 1 its caller, so a static LOG in NetworkUtils gets
        // a logger named com.landelix.core.util.NetworkUtils.
        logger = Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String msg, Object... args) {
        log(Level.FINE, msg, null, args);
    }

    public void debug(String msg, Throwable t, Object... args) {
        log(Level.FINE, msg, t, args);
    }

    public void fine(String msg, Object... args) {
        log(Level.FINE, msg, null, args);
    }

    public void fine(String msg, Throwable t, Object... args) {
        log(Level.FINE, msg, t, args);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, null, args);
    }

    public void info(String msg, Throwable t, Object... args) {
        log(Level.INFO, msg, t, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, null, args);
    }

    public void warn(String msg, Throwable t, Object... args) {
        log(Level.WARNING, msg, t, args);
    }

    public void severe(String msg, Object... args) {
        log(Level.SEVERE, msg, null, args);
    }

    public void severe(String msg, Throwable t, Object... args) {
        log(Level.SEVERE, msg, t, args);
    }

    /**
     * Logs at severe and returns the exception for the caller to throw.
     */
    public RuntimeException severeAndRethrow(String msg, Throwable t, Object... args) {
        // Formats even when SEVERE is off, since the returned exception needs the text; callers
        // write throw LOG.severeAndRethrow(...), as S3Utils does.
        String text = format(msg, args);
        logger.logp(Level.SEVERE, logger.getName(), null, text, t);
        return new RuntimeException(text, t);
    }

    private void log(Level level, String msg, Throwable t, Object... args) {
        if (logger.isLoggable(level)) {
            // Gives the logger's own name as source class and null as method, so records carry no
            // inferred caller.
            logger.logp(level, logger.getName(), null, format(msg, args), t);
        }
    }

    private static String format(String msg, Object... args) {
        // With no arguments the message is used as is, so a literal percent sign in a plain
        // message cannot make String.format throw.
        return args.length == 0 ? msg : String.format(msg, args);
    }
}
