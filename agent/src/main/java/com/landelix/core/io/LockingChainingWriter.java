package com.landelix.core.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A chainable writer to a file that many threads share: each append is written whole, and appends
 * after closing are dropped.
 */
public class LockingChainingWriter extends ChainableWriter {
    private boolean closed;

    public LockingChainingWriter(File file) throws IOException {
        // FileWriter replaces any existing content of the file.
        super(new FileWriter(file));
    }

    @Override
    public synchronized ChainableWriter append(Object value) throws IOException {
        // Appends after close are dropped silently rather than throwing.
        if (!closed) {
            super.append(value);
        }
        return this;
    }

    @Override
    public synchronized void close() throws IOException {
        if (!closed) {
            // Marked closed first, so if closing throws, later close calls do not try again.
            closed = true;
            super.close();
        }
    }

    public void closeSafely() {
        try {
            close();
        } catch (IOException e) {
            // nothing more can be written either way
        }
    }
}
