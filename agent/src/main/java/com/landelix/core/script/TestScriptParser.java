package com.landelix.core.script;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what a script needs before it runs.
 */
public class TestScriptParser {
    /**
     * Whitespace is allowed around the dot, as in "browserMob . openBrowser".
     */
    private static final Pattern OPENS_BROWSER = Pattern.compile("browserMob\\s*\\.\\s*openBrowser");
    /**
     * The closing quote must match the opening one. getCSV('users.csv') yields users.csv; a name
     * that contains a quote is not matched.
     */
    private static final Pattern FILE_NAME = Pattern.compile(
            "(?:getCSV|getCSVSingleColumn|getFile|filePath)\\s*\\(\\s*(['\"])([^'\"]+)\\1\\s*\\)");

    /**
     * @return true for a script that opens a browser (FULL), false for one that does not (LITE)
     */
    public static boolean isFullType(String script) {
        return OPENS_BROWSER.matcher(script).find();
    }

    /**
     * @return the names of the data files the script reads, in order of first use
     */
    public static Set<String> parseFileNames(String script) {
        // Insertion order keeps first use, and a name used twice is listed once.
        Set<String> names = new LinkedHashSet<String>();
        Matcher matcher = FILE_NAME.matcher(script);
        while (matcher.find()) {
            names.add(matcher.group(2));
        }
        return names;
    }
}
