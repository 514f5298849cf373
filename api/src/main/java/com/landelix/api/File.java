package com.landelix.api;

import java.io.IOException;

/**
 * A data file that a script reads.
 */
public interface File {
    void close() throws IOException;
}
