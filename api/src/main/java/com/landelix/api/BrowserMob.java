package com.landelix.api;

/**
 * Script-facing control object, seen by scripts as browserMob.
 */
public interface BrowserMob {
}
