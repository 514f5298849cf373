package com.landelix.api;

/**
 * Control of the user's desktop (display) during a FULL script.
 */
public interface DesktopController {
    void close();
}
