/*
 * Firefox profile that sends HTTP and SSL through the local Selenium proxy, turns off disk caching
 * and favicons, and can install Firebug with NetExport and FireStarter. The profile directory is
 * laid out once and cached, and later layoutOnDisk calls only rewrite user.js so that newer
 * preferences reach the next start. The overridden clean deletes only history, cookie and
 * preference files inside the cached directory, while delete hands the whole directory to
 * FirefoxProfile's own clean. installFirebug and layoutOnDisk call each other, and three flags cut
 * that recursion short and prevent repeated installs.
 */
package com.landelix.agent;

import com.landelix.core.util.IOUtils;
import com.landelix.core.util.Log;
import com.landelix.core.util.Os;
import com.landelix.core.util.ThreadUtils;
import com.landelix.core.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.server.browserlaunchers.ResourceExtractor;

public class BrowserMobFirefoxProfile extends FirefoxProfile {
    private static final Log LOG = new Log();
    
    /**
     * Flipped by isCleaned so that only the first query reports not cleaned.
     */
    private boolean cleanedOnce = false;
    /**
     * Set by the first layoutOnDisk and reused afterwards; it is null until then.
     */
    private File profileDir;
    
    private boolean installFirebug;
    private boolean firebugInstalled;
	/**
	 * Set while an install is running so that the re-entrant call from layoutOnDisk returns at
	 * once.
	 */
	private boolean currentlyInstallingFirebug;

    private static final String FIREBUG_VERSION = "1.6.2";
    private static final String[] FIREBUG_FILES = {"firebug-" + FIREBUG_VERSION + ".xpi", "netExport-0.8b9.xpi", "fireStarter-0.1.a5.xpi"};
    
    public BrowserMobFirefoxProfile(int seleniumPort, int display, boolean firebug) {
        // A port of zero or less leaves Firefox's proxy settings at their defaults.
        if (seleniumPort > 0) {
            setPreference("network.proxy.type", 1);
            setPreference("network.proxy.http", "localhost");
            setPreference("network.proxy.http_port", seleniumPort);
            setPreference("network.proxy.ssl", "localhost");
            setPreference("network.proxy.ssl_port", seleniumPort);
        }
        setPreference("browser.cache.disk.enable", false);
        setPreference("browser.cache.memory.enable", true);
        setPreference("browser.chrome.site_icons", false);
        setPreference("browser.chrome.favicons", false);
        setPreference("dom.ipc.plugins.enabled.libflashplayer.so", false);
        
        installFirebug = firebug;
        // profileDir is null here, so installFirebug calls layoutOnDisk, which creates the
        // directory and calls installFirebug again; that inner call returns early because
        // currentlyInstallingFirebug is already set.
        if (installFirebug) {
            installFirebug();
        }
    }
    
    /**
     * A query with a side effect: it returns false on the first call and true on every later call.
     */
    public boolean isCleaned() {
        if (cleanedOnce) return true;
        cleanedOnce = true;
        return false;
    }
    
    @Override
    public void addExtension(File extensionToInstall) throws IOException {
        try {
            super.addExtension(extensionToInstall);
        } finally {
            if (extensionToInstall.isDirectory()) {
                // Temporary directories whose names start with unzip and end with stream are
                // deleted whether or not the install succeeded.
                if (extensionToInstall.getName().startsWith("unzip") && extensionToInstall.getName().endsWith("stream")) {
                    FileHandler.delete(extensionToInstall);
                }
            }
        }
    }
    
    @Override
    public void clean(File profileDir) {
        // The directory itself is kept; only the files listed in clearCaches are removed, so the
        // profile can be reused.
        clearCaches(profileDir);
    }

    /**
     * Files are resolved against the cached profileDir, not against the argument.
     */
    public void clearCaches(File profileDir) {
        deleteFile("content-prefs.sqlite");
        deleteFile("cookies.sqlite");
        deleteFile("downloads.sqlite");
        deleteFile("formhistory.sqlite");
        deleteFile("permissions.sqlite");
        deleteFile("places.sqlite");
        deleteFile("search.sqlite");
        deleteFile("urlclassifier3.sqlite");
        deleteFile("webappsstore.sqlite");
        deleteFile("prefs.js");
        deleteFile("sessionstore.js");

        ClearCaches cl = new ClearCaches();
        cl.clearAdobeFlashCacheFiles();
    }

    private void deleteFile(String fileName) {
        File file = new File(getProfileDir(), fileName);
        if (file.exists()) {
            // On Windows a file can stay locked for a short time, so deletion is retried every 500
            // ms, giving 10 attempts over about 5 seconds before the warning below.
            if (Os.isWin) {
                long timeoutMilliSecs = 0L;
                while ((timeoutMilliSecs < 5000L) && (!file.delete())) {
                    LOG.warn("Sleeping a bit while trying to delete %s from Firefox profile...", fileName);
                    ThreadUtils.sleep(TimeUnit.MILLISECONDS, 500L);
                    timeoutMilliSecs += 500L;
                }
            } else {
                file.delete();
            }
            if (file.exists()) {
                LOG.warn("Unable to delete %s from Firefox profile", fileName);
            }
        }
    }
    
    @Override
    public File layoutOnDisk() {
        if (profileDir == null) {
            profileDir = super.layoutOnDisk();
            try {
                // cert8.db is copied from the Selenium resources on the first layout only; a
                // failure is logged and layout continues.
                ResourceExtractor.extractResourcePath(ResourceExtractor.class, "/customProfileDirCUSTFFCHROME/cert8.db", new File(profileDir, "cert8.db"));
            } catch (IOException e) {
                LOG.severe("ResourceExtractor.extractResourcePath failed!: " + e);
            }
            
            if (installFirebug) {
                installFirebug();
            }
        } else {
            // update user.js since we might have setPreference'd something since last startProfile
            File userPrefs = new File(profileDir, "user.js");
            updateUserPrefs(userPrefs);
        }
        
        return profileDir;
    }
    
    protected void installFirebug() {
		// Returns early if Firebug was not requested, is already installed, or is being installed
		// right now.
		if (!installFirebug) return;
		if (firebugInstalled) return;
		if (currentlyInstallingFirebug) return;
		
		currentlyInstallingFirebug = true;
		
		// Makes sure profileDir exists before anything is copied into it.
		layoutOnDisk();

		for (int i=0; i<FIREBUG_FILES.length; i++) {
			try {
				URL u = Agent.class.getResource("/" + FIREBUG_FILES[i]);
				// A missing classpath resource is skipped silently; a resource that does not map
				// to an existing file is logged and skipped.
				if (u != null) {
					File from = URLUtils.toFile(u);
					if (from != null && from.exists()) {
						File dest = new File(profileDir, FIREBUG_FILES[i]);
						LOG.info("Installing Firebug from " + from.toString() + " to " + dest.toString());
						IOUtils.copyFile(from, dest);
						if (!dest.exists()) {
							LOG.warn("Destination Firebug file NOT Written: " + from.toString());
						}
					} else {
						LOG.warn("Source Firebug file Does NOT Exist: " + (from != null ? from.toString() : "") + " [" + FIREBUG_FILES[i] + "]");
					}
				}
			} catch (IOException e) {
				LOG.severe("Firebug layout exception for " + FIREBUG_FILES[i] + " : " + e.getMessage(), e);
			}

		}

		// Registers all three files as extensions; an IOException from addExtension surfaces as a
		// RuntimeException from configureFirebug.
		configureFirebug();

		// These flags are set only when everything above completes; if something throws,
		// currentlyInstallingFirebug stays true and later calls return early.
		firebugInstalled = true;
		currentlyInstallingFirebug = false;
	}
    
    public void delete() {
        // Bypasses the overridden clean and passes profileDir to FirefoxProfile's own clean.
        super.clean(profileDir);
    }

    private File getProfileDir() {
        return profileDir;
    }
    
    public void configureFirebug() {
        LOG.info("configureFirebug() BEGIN");
		File profileDir = getProfileDir();
		// Without a laid-out directory no extensions are added and no Firebug preferences are set.
		if (profileDir != null) {
			try {
				for (int i=0; i<FIREBUG_FILES.length; i++) {
					File f = new File(profileDir, FIREBUG_FILES[i]);
				    addExtension(f);
				}
			} catch (IOException e) {
				throw new RuntimeException("Could not load required extensions, did you download them to "
						+ "the above location? ", e);
			}

			// These preferences turn Firebug and its Net panel on by default and make NetExport
			// export to files automatically, with no server upload, preview or confirmation, and a
			// pageLoadedTimeout of 1500.
			setPreference("extensions.firebug.currentVersion", "9.99");
			setPreference("extensions.firebug.onByDefault", true);

			setPreference("extensions.firebug.net.enableSites", true);

			setPreference("extensions.firebug.netexport.alwaysEnableAutoExport", true);
			setPreference("extensions.firebug.netexport.autoExportToFile", true);
			setPreference("extensions.firebug.netexport.autoExportToServer", false);
			setPreference("extensions.firebug.netexport.showPreview", false);
			setPreference("extensions.firebug.netexport.sendToConfirmation", false);
			setPreference("extensions.firebug.netexport.pageLoadedTimeout", 1500);
		} else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Firebug Configuration - No Profile Directory");
            }
		}
	}
}
