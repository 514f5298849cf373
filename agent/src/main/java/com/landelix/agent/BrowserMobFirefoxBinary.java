/*
 * Firefox binary that ties each instance to an X display and lets a BrowserMobFirefoxProfile be
 * cleaned only the first time. It also kills helper and crash-reporter processes before the normal
 * quit.
 */
package com.landelix.agent;

import com.landelix.core.util.Os;

import java.io.File;
import java.io.IOException;

import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxProfile;

public class BrowserMobFirefoxBinary extends FirefoxBinary {
    private int display;
    
    public BrowserMobFirefoxBinary(File browserLocation, int display) {
        super(browserLocation);
        this.display = display;
    }
    
    @Override
    public void startProfile(FirefoxProfile profile, File profileDir, String... commandLineFlags) throws IOException {
        // On non-Windows hosts the process gets DISPLAY=:N, so display 3 gives :3; Windows has no
        // X display to set.
        if (!Os.isWin) {
            this.setEnvironmentProperty("DISPLAY", ":" + display);
        }
        
        super.startProfile(profile, profileDir, commandLineFlags);
    }
    
    @Override
    protected void startFirefoxProcess(ProcessBuilder builder) throws IOException {
        super.startFirefoxProcess(builder);
    }
    
    @Override
    public void clean(FirefoxProfile profile, File profileDir) throws IOException {
        // isCleaned flips its flag on its first call, so the first clean goes through and every
        // later one is skipped; other profile types are always cleaned.
        if (profile instanceof BrowserMobFirefoxProfile) {
            BrowserMobFirefoxProfile bmfp = (BrowserMobFirefoxProfile) profile;
            if (!bmfp.isCleaned()) {
                super.clean(profile, profileDir);
            }
        } else {
            super.clean(profile, profileDir);
        }
    }
    
    @Override
    public void quit() {
        // An interrupt caught while waiting on a kill is recorded instead of aborting, so every
        // kill and super.quit still run; the thread's interrupt status is restored at the end.
        boolean interrupted = false;
        if (Os.isWin) {
            interrupted = kill(interrupted, "WerFault");
            interrupted = kill(interrupted, "plugin-container");
        } else {
            interrupted = kill(interrupted, "evince");
        }
        
        interrupted = kill(interrupted, "crashreporter");
        
        super.quit();

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Threads the interrupted flag through, returning true if it was already true or if this wait
     * was interrupted. Windows uses taskkill /F /IM <name>.exe and other systems use killall
     * <name>. IOExceptions, such as a missing command, are ignored.
     */
    private boolean kill(boolean interrupted, String bin) {
        try {
            ProcessBuilder pb;
            if (Os.isWin) {
                pb = new ProcessBuilder("taskkill", "/F", "/IM", bin + ".exe");
            } else {
                pb = new ProcessBuilder("/usr/bin/killall", bin);
            }
            pb.redirectErrorStream();
            Process p = pb.start();
            p.waitFor();
        } catch (IOException e) {
            // ignore
        } catch (InterruptedException e) {
            interrupted = true;
        }
        return interrupted;
    }
}
