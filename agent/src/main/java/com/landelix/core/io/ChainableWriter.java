package com.landelix.core.io;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer whose append takes any value, as its string, and returns the writer.
 */
public class ChainableWriter {
    private final Writer writer;

    public ChainableWriter(Writer writer) {
        this.writer = writer;
    }

    public ChainableWriter append(Object value) throws IOException {
        // A null value is written as the text "null".
        writer.write(String.valueOf(value));
        return this;
    }

    public void close() throws IOException {
        writer.close();
    }
}
