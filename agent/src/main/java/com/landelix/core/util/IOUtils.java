/*
 * Byte-stream helpers that read or copy to the end of a stream and close whatever they are handed,
 * so callers pass streams in and never close them afterward.
 */
package com.landelix.core.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copy also closes the buffer, which does nothing to a ByteArrayOutputStream, so toString
        // still works after it.
        copy(in, out);
        return out.toString("UTF-8");
    }

    /**
     * Copies the stream to its end and closes both streams.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The nested finally closes out even when closing in throws.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    public static void copyFile(File from, File to) throws IOException {
        copy(new FileInputStream(from), new FileOutputStream(to));
    }
}
