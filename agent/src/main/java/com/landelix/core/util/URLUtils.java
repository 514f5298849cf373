package com.landelix.core.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class URLUtils {

    /**
     * @return the file a file: URL names, or null for any other URL
     */
    public static File toFile(URL url) {
        if (url == null || !"file".equals(url.getProtocol())) {
            return null;
        }
        try {
            // toURI decodes escapes, so "%20" in the URL becomes a space in the path.
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            // Falls back to the raw path, escapes still encoded, when the URL is not a valid URI.
            return new File(url.getPath());
        }
    }
}
