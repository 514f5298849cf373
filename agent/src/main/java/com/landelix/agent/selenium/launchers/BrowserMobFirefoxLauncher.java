package com.landelix.agent.selenium.launchers;

import com.landelix.agent.BrowserMobFirefoxBinary;
import com.landelix.agent.selenium.SeleniumServerFactory;
import com.landelix.core.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.browserlaunchers.BrowserLauncher;
import org.openqa.selenium.browserlaunchers.LauncherUtils;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.server.RemoteControlConfiguration;

/**
 * The "bm-firefox" launcher of the agent's Selenium servers. Its launch location is
 * "<display>|<firefox binary>", or the binary alone to keep this process's DISPLAY; Firefox starts
 * on that display with the server's BrowserMobFirefoxProfile, which proxies through the server.
 */
public class BrowserMobFirefoxLauncher implements BrowserLauncher {
    private static final Log LOG = new Log();

    /**
     * The running launchers of each display, for reset().
     */
    private static final Map<Integer, List<BrowserMobFirefoxLauncher>> LAUNCHERS = new HashMap<Integer, List<BrowserMobFirefoxLauncher>>();

    private final int port;
    private final String sessionId;
    private final boolean multiWindow;
    private final boolean browserSideLog;
    private final Integer display;
    private final File location;
    private FirefoxBinary binary;

    public BrowserMobFirefoxLauncher(Capabilities capabilities, RemoteControlConfiguration configuration, String sessionId, String browserLaunchLocation) {
        // multiWindow is the inverse of the single-window setting.
        this(configuration.getPort(), sessionId, !configuration.isSingleWindow(), configuration.isBrowserSideLogEnabled(), browserLaunchLocation);
    }

    BrowserMobFirefoxLauncher(int port, String sessionId, boolean multiWindow, boolean browserSideLog, String browserLaunchLocation) {
        this.port = port;
        this.sessionId = sessionId;
        this.multiWindow = multiWindow;
        this.browserSideLog = browserSideLog;
        // "99|/usr/bin/firefox" gives display 99 and location /usr/bin/firefox. With no bar, bar
        // is -1, so the whole string is the location and display stays null. A display part that
        // is not a number throws NumberFormatException.
        int bar = browserLaunchLocation.indexOf('|');
        display = bar < 0 ? null : Integer.valueOf(browserLaunchLocation.substring(0, bar).trim());
        location = new File(browserLaunchLocation.substring(bar + 1).trim());
    }

    Integer getDisplay() {
        return display;
    }

    File getLocation() {
        return location;
    }

    /**
     * Closes the launchers of a display, after an internal error left their browsers in doubt.
     */
    public static void reset(int display) {
        List<BrowserMobFirefoxLauncher> launchers;
        synchronized (LAUNCHERS) {
            // Removed under the lock but closed outside it. Each close takes the lock again and
            // finds nothing of its own to remove.
            launchers = LAUNCHERS.remove(display);
        }
        if (launchers != null) {
            for (BrowserMobFirefoxLauncher launcher : launchers) {
                launcher.close();
            }
        }
    }

    /**
     * Opens Selenium's remote runner for the session, with the application at browserUrl.
     */
    public void launchRemoteSession(String browserUrl) {
        launch(LauncherUtils.getDefaultRemoteSessionUrl(browserUrl, sessionId, multiWindow, port, browserSideLog));
    }

    private void launch(String url) {
        try {
            // The bundle index is derived from the port: port 4445 gives bundle 0, port 4446 gives
            // bundle 1.
            FirefoxProfile profile = SeleniumServerFactory.getBundle(port - 4445).getProfile();
            // recent Firefox sends loopback addresses past the proxy unless told otherwise
            profile.setPreference("network.proxy.allow_hijacking_localhost", true);
            LOG.info("Opening %s in Firefox on display %s", url, display);
            File profileDir = profile.layoutOnDisk();
            binary = display == null ? new FirefoxBinary(location) : new BrowserMobFirefoxBinary(location, display);
            // -new-instance starts a separate Firefox process instead of handing the URL to one
            // already running.
            binary.startProfile(profile, profileDir, "-new-instance", url);
            // Registered only after Firefox started, so a failed launch leaves nothing for reset()
            // to close. A null display is kept under -1.
            synchronized (LAUNCHERS) {
                List<BrowserMobFirefoxLauncher> launchers = LAUNCHERS.get(display != null ? display : -1);
                if (launchers == null) {
                    launchers = new ArrayList<BrowserMobFirefoxLauncher>();
                    LAUNCHERS.put(display != null ? display : -1, launchers);
                }
                launchers.add(this);
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not start Firefox at " + location, e);
        }
    }

    public void launchHTMLSuite(String suiteUrl, String baseUrl) {
        launch(suiteUrl);
    }

    public void close() {
        // A second close finds binary null and only removes the launcher from its display's list.
        if (binary != null) {
            LOG.info("Closing Firefox on display %s", display);
            binary.quit();
            binary = null;
        }
        synchronized (LAUNCHERS) {
            List<BrowserMobFirefoxLauncher> launchers = LAUNCHERS.get(display != null ? display : -1);
            if (launchers != null) {
                launchers.remove(this);
            }
        }
    }

    /**
     * The Firefox binary keeps its process to itself, so there is none to give.
     */
    public Process getProcess() {
        return null;
    }
}
