package com.landelix.core.util;

public class TextUtils {

    /**
     * @return true for a string that holds more than white space
     */
    public static boolean stringSet(String s) {
        // trim drops all characters up to and including space, so " \t" counts as unset.
        return s != null && s.trim().length() > 0;
    }

    /**
     * Cuts the string to at most maxLength characters; null stays null.
     */
    public static String shorten(String s, int maxLength) {
        // A negative maxLength throws for any non-null string.
        return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
    }
}
