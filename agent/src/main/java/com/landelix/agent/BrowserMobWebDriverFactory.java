/*
 * Builds a RemoteWebDriver for the named browser and routes its HTTP traffic through the Selenium
 * proxy on localhost at the bundle's port. Firefox runs from the FF3 location with the bundle's
 * profile on the given display. IE, on Windows only, is pointed at the proxy through the registry
 * after its caches are cleared, and that proxy is disabled when its client stops. Chrome gets the
 * proxy through its profile. Flash cache files are cleared only on the IE path.
 */
package com.landelix.agent;

import com.landelix.agent.browsers.BrowserLocationFactory;
import com.landelix.agent.selenium.SeleniumServerBundle;
import com.landelix.core.util.Log;
import com.landelix.core.util.Os;

import java.io.File;
import java.io.IOException;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeExtension;
import org.openqa.selenium.chrome.ChromeProfile;
import org.openqa.selenium.firefox.ExtensionConnection;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.internal.Lock;
import org.openqa.selenium.os.WindowsUtils;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class BrowserMobWebDriverFactory {
    private static final Log LOG = new Log();

    /**
     * Null or FF3 means Firefox, and IE counts only on Windows; any other name returns null.
     */
    public static RemoteWebDriver openBrowser(String browser, SeleniumServerBundle bundle, int display) throws IOException {
        RemoteWebDriver driver = null;

        if (browser == null || browser.equals("FF3")) {
            File location = new File(BrowserLocationFactory.getBrowserLocation("FF3"));
            // Overrides connectTo so that the extension port range depends on display, as in
            // BrowserMobNewProfileExtensionConnection.
            driver = new FirefoxDriver(new BrowserMobFirefoxBinary(location, display), bundle.getProfile()) {
                @Override
                protected ExtensionConnection connectTo(FirefoxBinary binary, FirefoxProfile profile, String host) {
                    // The lock is released in finally on success and on failure; checked
                    // construction errors become WebDriverException.
                    Lock lock = obtainLock();

                    try {
                        if (binary == null) {
                            binary = new FirefoxBinary();
                        }
                        return new BrowserMobNewProfileExtensionConnection(lock, binary, profile, host, display);
                    } catch (Exception e) {
                        throw new WebDriverException(e);
                    } finally {
                        lock.unlock();
                    }
                }
            };
        } else if (Os.isWin && browser.equals("IE")) {
            // Written before the driver launches so IE starts with the proxy already enabled.
            setWindowsProxy("http://localhost:" + bundle.getSeleniumPort());
            ClearCaches clearCaches = new ClearCaches();
            clearCaches.clearAdobeFlashCacheFiles();
            clearCaches.clearIECacheFiles();
            driver = new InternetExplorerDriver() {
                @Override
                protected void stopClient() {
                    // Disables the registry proxy before the client shuts down; ProxyServer and
                    // ProxyOverride keep their values.
                    clearWindowsProxy();
                    super.stopClient();
                }
            };
        } else if (browser.equals("CHROME")) {
            LOG.warn("ChromeWebDriver requires Chrome 12.x to run properly!");
            DesiredCapabilities caps = DesiredCapabilities.chrome();
            Proxy proxy = getProxy(bundle);
            caps.setCapability("proxy", proxy);
            // The profile carries the HTTP proxy, for example localhost:4444 for port 4444.
            ChromeProfile chromeProfile = ChromeProfile.DEFAULT_PROFILE;
            chromeProfile.setProxy(getProxy(bundle));
            ChromeExtension chromeExtension = new ChromeExtension();  
            driver = new ChromeDriver(chromeProfile, chromeExtension);
        }
        return driver;
   }

    /**
     * Only the HTTP proxy is set.
     */
    private static Proxy getProxy(SeleniumServerBundle bundle) {
        Proxy proxy = new Proxy();
        proxy.setHttpProxy("localhost:" + bundle.getSeleniumPort());
        return proxy;
    }

    /**
     * Per-user Internet Settings values that IE reads for its proxy.
     */
    private static String REG_HKCU = "HKEY_CURRENT_USER";
    private static String REG_INTERNET_SETTINGS = REG_HKCU + "\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\";
    private static String REG_PROXY_ENABLE = REG_INTERNET_SETTINGS + "ProxyEnable";
    private static String REG_PROXY_ADDRESS = REG_INTERNET_SETTINGS + "ProxyServer";
    private static String REG_PROXY_OVERRIDE = REG_INTERNET_SETTINGS + "ProxyOverride";

    private static void setWindowsProxy(String proxy) {
        WindowsUtils.writeIntRegistryValue(REG_PROXY_ENABLE, 1);
        WindowsUtils.writeStringRegistryValue(REG_PROXY_ADDRESS, proxy);
        // <local> exempts local host names from the proxy.
        WindowsUtils.writeStringRegistryValue(REG_PROXY_OVERRIDE, "<local>");
    }

    private static void clearWindowsProxy() {
        WindowsUtils.writeIntRegistryValue(REG_PROXY_ENABLE, 0);
    }
}
