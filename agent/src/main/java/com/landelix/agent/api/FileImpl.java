/*
 * Reads a text file line by line through a reader that opens lazily and can be closed and reopened
 * to start again from the top. The constructor only stores the path. The first readLine opens the
 * file, and close or reset discards the reader so that the next read begins at the first line.
 */
package com.landelix.agent.api;

import com.landelix.api.File;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class FileImpl implements File {
    private java.io.File file;
    private FileReader fr;
    private BufferedReader reader;

    public FileImpl(String fileName) throws FileNotFoundException {
        this(new java.io.File(fileName));
    }

    public FileImpl(java.io.File file) throws FileNotFoundException {
        this.file = file;
    }

    public String readLine() throws IOException {
        // Opens the file on first use, or again after close or reset. A missing file therefore
        // shows up here as FileNotFoundException, not in the constructor.
        if (reader == null) {
            assert file != null;
            fr = new FileReader(file);
            reader = new BufferedReader(fr);
        }
        return reader.readLine();
    }

    public String readContents() throws IOException {
        StringBuilder sb = new StringBuilder();
        // Closing first makes the read start at the top, whatever position earlier readLine calls
        // left.
        close();
        String s;
        while ((s = readLine()) != null) {
            // readLine strips line terminators, so lines are joined with nothing between them;
            // "a\nb" reads back as "ab".
            sb.append(s);
        }
        // Leaves the file closed, so a later readLine starts again from the first line.
        close();
        return sb.toString();
    }

    /**
     * Rewinds to the top: the next readLine reopens the file.
     */
    public void reset() throws IOException {
        if (reader != null) {
            close();
        }
    }

    protected java.io.File getFile() {
        return file;
    }

    public boolean isOpen() {
        return reader != null;
    }

    public void close() throws IOException {
        try {
            if (reader != null) {
                reader.close();
            }
        }
        finally {
            // The fields are cleared in finally blocks, so after a failed close the object is
            // still treated as closed, and a second close does nothing.
            reader = null;
            if (fr != null) {
                try {
                    fr.close();
                }
                finally {
                    fr = null;
                }
            }
        }
    }

    /**
     * Closes any open reader and calls super.finalize on both paths, ignoring any error from
     * either.
     */
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (Throwable t) {
            try {
                //noinspection ProhibitedExceptionCaught
                super.finalize();
            } catch (Throwable t2) {
                // noop
            }
            return;
        }
        try {
            super.finalize();
        } catch (Throwable t2) {
            // noop
        }
    }
}
