/*
 * Holds the Selenium server, proxy and driver handlers, port and display used for full-mode runs
 * on one display, and hands out a Firefox profile. getProfile builds the profile on first use,
 * returns the same one on later calls, and deletes and rebuilds it once its use counter reaches
 * PROFILE_REBUILD_COUNT.
 */
package com.landelix.agent.selenium;

import com.landelix.agent.BrowserMobFirefoxProfile;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.server.SeleniumServer;

public class SeleniumServerBundle {

	private SeleniumServer seleniumServer;
	private BrowserMobProxyHandler proxyHandler;
	private BrowserMobDriverHandler driverHandler;
	private int seleniumPort;
	private int display;
	private BrowserMobFirefoxProfile profile;
	/**
	 * Counts getProfile calls since the current profile was built; the call that builds the first
	 * profile does not increment it.
	 */
	private AtomicInteger profileUseCount = new AtomicInteger();

	public static final int PROFILE_REBUILD_COUNT = 500;
	private boolean installFirebug;

	public SeleniumServerBundle(SeleniumServer seleniumServer, BrowserMobProxyHandler proxyHandler, BrowserMobDriverHandler driverHandler, int seleniumPort, int display, boolean firebug) {
		this.seleniumServer = seleniumServer;
		this.proxyHandler = proxyHandler;
		this.driverHandler = driverHandler;
		this.seleniumPort = seleniumPort;
		this.display = display;
		this.installFirebug = firebug;
	}

	public SeleniumServer getSeleniumServer() {
		return this.seleniumServer;
	}

	public BrowserMobProxyHandler getProxyHandler() {
		return this.proxyHandler;
	}
	
	public BrowserMobDriverHandler getDriverHandler() { return this.driverHandler; }

	public int getSeleniumPort() {
		return this.seleniumPort;
	}

	public boolean getInstallFirebug() {
	    return installFirebug;
	}
	/**
	 * Affects only profiles built after this call; an existing profile keeps its setting until the
	 * next rebuild.
	 */
	public void setInstallFirebug(boolean firebug) {
	    this.installFirebug = firebug;
	}
	
	public FirefoxProfile getProfile() throws IOException {
		// The first call builds a profile without counting. Later calls increment the counter, so
		// it reaches 500 on the 501st call overall; that call resets the counter to 0, deletes the
		// old profile and builds a new one.
		if (this.profile == null || profileUseCount.incrementAndGet() == PROFILE_REBUILD_COUNT) {
			if (this.profile != null) {
				profileUseCount.set(0);
				this.profile.delete();
			}
			this.profile = new BrowserMobFirefoxProfile(this.seleniumPort, this.display, this.installFirebug);
		}
		return this.profile;
	}
}
