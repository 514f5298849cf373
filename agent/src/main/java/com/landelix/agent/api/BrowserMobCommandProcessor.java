/*
 * Forwards Selenium RC commands to the user's server and remembers the speed and timeout it last
 * set. setTimeout also passes the new timeout to the BrowserMobControl, and each ended step counts
 * one page view on the counter when one is set.
 */
package com.landelix.agent.api;

import com.landelix.core.util.Log;
import com.thoughtworks.selenium.HttpCommandProcessor;

/**
 * The Selenium RC command processor behind browserMob.openBrowser(): it talks to the user's own
 * Selenium server, whose proxy records the browser's traffic.
 */
public class BrowserMobCommandProcessor extends HttpCommandProcessor implements CleanableCommandProcessor, ActiveBrowserInterface {
    private static final Log LOG = new Log();

    /**
     * setTimeout rejects anything above this, as WebDriverWrappedCommandProcessor does.
     */
    private static final int MAX_TIMEOUT = 120000;

    private final BrowserMobControl control;
    private MonitoringUnitCounter monitoringUnitCounter;
    private long speed;
    /**
     * Reported by getTimeout until setTimeout succeeds; the server is not told this value.
     */
    private long timeout = 30000;

    public BrowserMobCommandProcessor(BrowserMobControl control, String serverHost, int serverPort, String browserStartCommand, String browserURL) {
        super(serverHost, serverPort, browserStartCommand, browserURL);
        this.control = control;
    }

    public void cleanup() {
    }

    public void setSpeed(long speed) {
        // The command goes first, so the field changes only if doCommand returns without throwing,
        // and getSpeed shows what the server accepted.
        doCommand("setSpeed", new String[]{String.valueOf(speed)});
        this.speed = speed;
    }

    public long getSpeed() {
        return speed;
    }

    public void setTimeout(long timeout) {
        // The limit is checked before any command is sent; 150000 throws without contacting the
        // server or the control.
        if (timeout > MAX_TIMEOUT) {
            throw new BrowserMobScriptException("There is a maximum timeout of " + MAX_TIMEOUT + "ms");
        }
        doCommand("setTimeout", new String[]{String.valueOf(timeout)});
        this.timeout = timeout;
        // The control is adjusted only after the server has accepted the timeout.
        control.adjustBrowserTimeout(timeout);
    }

    public long getTimeout() {
        return timeout;
    }

    public void closeBrowser() {
        stop();
    }

    /**
     * Ends the session without waiting on a browser that may no longer answer.
     */
    public void forceStop() {
        try {
            stop();
        } catch (RuntimeException e) {
            LOG.info("Browser session could not be closed cleanly: %s", e.getMessage());
        }
    }

    public void setMonitoringUnitCounter(MonitoringUnitCounter monitoringUnitCounter) {
        this.monitoringUnitCounter = monitoringUnitCounter;
    }

    public void endStep() {
        // Until a counter is set, page views go uncounted.
        if (monitoringUnitCounter != null) {
            monitoringUnitCounter.incrementPageViews();
        }
    }
}
