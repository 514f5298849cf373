/*
 * Checks how the launcher splits its last constructor argument. A value of the form "3|path" gives
 * display 3 and that path as the binary. A bare path gives no display.
 */
package com.landelix.agent.selenium.launchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

public class BrowserMobFirefoxLauncherTest {

    @Test
    public void launchStringsGiveTheDisplayAndTheBinary() {
        BrowserMobFirefoxLauncher agent = new BrowserMobFirefoxLauncher(4448, "s", true, false, "3|/usr/lib/firefox-esr/firefox-esr");
        assertEquals(Integer.valueOf(3), agent.getDisplay());
        assertEquals(new File("/usr/lib/firefox-esr/firefox-esr"), agent.getLocation());

        // No "|" in the string, so the whole of it is the binary location.
        BrowserMobFirefoxLauncher tester = new BrowserMobFirefoxLauncher(4446, "s", true, false, "/opt/firefox/current/firefox-bin");
        assertNull(tester.getDisplay());
        assertEquals(new File("/opt/firefox/current/firefox-bin"), tester.getLocation());
    }
}
