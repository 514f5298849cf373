package com.landelix.agent.selenium.launchers;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.browserlaunchers.BrowserLauncher;
import org.openqa.selenium.server.RemoteControlConfiguration;

/**
 * The "bm-firefox" launcher of the agent's Selenium servers.
 */
public class BrowserMobFirefoxLauncher implements BrowserLauncher {
    private Process process;

    public BrowserMobFirefoxLauncher(Capabilities capabilities, RemoteControlConfiguration configuration, String sessionId, String browserLaunchLocation) {
    }

    public static void reset(int display) {
    }

    public void launchRemoteSession(String url) {
    }

    public void launchHTMLSuite(String suiteUrl, String baseUrl) {
    }

    public void close() {
    }

    public Process getProcess() {
        return process;
    }
}
