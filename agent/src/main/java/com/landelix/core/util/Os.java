/*
 * Platform flags from the os.name property, lower-cased and checked by prefix once at class load.
 */
package com.landelix.core.util;

public class Os {
    private static final String NAME = System.getProperty("os.name").toLowerCase();

    public static final boolean isWin = NAME.startsWith("windows");
    public static final boolean isOSX = NAME.startsWith("mac");
    public static final boolean isLinux = NAME.startsWith("linux");
}
