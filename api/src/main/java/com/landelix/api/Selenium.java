package com.landelix.api;

/**
 * The Selenium RC API handed to scripts by browserMob.openBrowser().
 */
public interface Selenium {
    Object flash(String id);
}
