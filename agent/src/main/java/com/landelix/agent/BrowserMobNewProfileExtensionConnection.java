/*
 * Firefox extension connection whose free-port search starts 200 ports higher for each display
 * above 1, so instances on separate displays search separate ranges; for example, a base of 7055
 * on display 3 starts at 7455.
 */
package com.landelix.agent;

import java.io.IOException;

import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.firefox.internal.NewProfileExtensionConnection;
import org.openqa.selenium.internal.Lock;

public class BrowserMobNewProfileExtensionConnection extends NewProfileExtensionConnection {
    private int display;
    
    public BrowserMobNewProfileExtensionConnection(Lock lock, FirefoxBinary bin, FirefoxProfile profile, String host, int display) throws Exception {
        super(lock, bin, profile, host);
        this.display = display;
    }
    
    @Override
    protected int determineNextFreePort(int port) throws IOException {
        return super.determineNextFreePort(port + (display - 1) * 200);
    }
}
