package com.landelix.agent.api;

import com.landelix.api.DesktopController;

/**
 * Control of the X display a FULL script's browser runs on.
 */
public class BrowserMobDesktopController implements DesktopController {
    private final int display;
    private final BrowserMobControl control;

    /**
     * Keeps the display number and control as given; the constructor does no work on the display
     * itself.
     */
    public BrowserMobDesktopController(int display, BrowserMobControl control) throws Exception {
        this.display = display;
        this.control = control;
    }

    public void close() {
    }
}
