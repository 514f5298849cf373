/*
 * Runs vmstat as a child process with its error stream merged into its output, while a daemon
 * thread copies each line to the log until the stream ends; stop destroys the process, which ends
 * that stream.
 */
package com.landelix.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * While started, runs vmstat at the given period and logs each line it prints.
 */
public class VmStatMonitor implements Runnable {
    private static final Log LOG = new Log();

    private final int seconds;
    private Process process;

    public VmStatMonitor(int seconds) {
        this.seconds = seconds;
    }

    public synchronized void start() {
        try {
            process = new ProcessBuilder("vmstat", String.valueOf(seconds)).redirectErrorStream(true).start();
            Thread thread = new Thread(this, "VmStat Monitor Thread");
            // Daemon, so the reader thread never keeps the JVM alive.
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            LOG.warn("Could not start vmstat", e);
        }
    }

    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                LOG.info("vmstat: %s", line);
            }
        } catch (IOException e) {
            // Reached when reading fails, for example when stop destroys the process in the middle
            // of a read.
            LOG.fine("vmstat output ended", e);
        }
    }

    public synchronized void stop() {
        if (process != null) {
            process.destroy();
            // Cleared so a second stop does nothing.
            process = null;
        }
    }
}
