/*
 * Resolves a browser key ("FF3", "IE", "SAFARI") to an executable path and to the Selenium
 * launcher name, and joins them into a launch string. A path configured in AgentSettings.CONFIG
 * under the key always wins; otherwise a built-in default is chosen by operating system.
 */
package com.landelix.agent.browsers;

import com.landelix.agent.config.AgentSettings;
import com.landelix.core.util.Os;

public class BrowserLocationFactory {

  private static final String FIREFOX_LOCATION_OS_X = "/Applications/Firefox.app/Contents/MacOS/firefox-bin";
  private static final String FIREFOX_LOCATION_LINUX ="/opt/firefox/current/firefox-bin";
  private static final String FIREFOX_LOCATION_WIN = "C:\\Program Files\\Mozilla Firefox\\firefox.exe";
  private static final String SAFARI_LOCATION_OS_X = "/Applications/Safari.app/Contents/MacOS/Safari";
  private static final String IE_LOCATION_WIN = "C:\\Program Files\\Internet Explorer\\iexplore.exe";

  public static String getBrowserLocation(String browser) {
    // The browser key is used directly as the config key, so setting FF3=/some/path overrides
    // every default.
    String location = AgentSettings.CONFIG.get(browser);
    if (location != null) {
      return location;
    } else {
      // FF3 has a default on every OS, with any non-OSX, non-Windows system falling back to the
      // Linux path. IE resolves only on Windows and SAFARI only on OSX; anything else throws.
      if ("FF3".equals(browser)) {
        if (Os.isOSX) {
          return FIREFOX_LOCATION_OS_X;
        } else if (Os.isWin) {
          return FIREFOX_LOCATION_WIN;
        } else {
          return FIREFOX_LOCATION_LINUX;
        }
      } else if ("IE".equals(browser) && Os.isWin) {
        return IE_LOCATION_WIN;
      } else if ("SAFARI".equals(browser) && Os.isOSX) {
        return SAFARI_LOCATION_OS_X;
      }

      throw new RuntimeException("Could not find browser location for " + browser);
    }
  }

  public static String getSeleniumBrowser(String browser) {
    if (browser.equals("FF3")) {
      return "bm-firefox";
    } else if (browser.equals("IE")) {
      return "iexplore";
    } else if (browser.equals("SAFARI")) {
      return "safari";
    } else {
      // Keys without a match still get a name here, but getBrowserLaunchString fails for them
      // unless CONFIG holds a path.
      return "unknown";
    }
  }

  public static String getBrowserLaunchString(String browser) {
      return wireUpDisplayVariable(browser);
  }

  private static String wireUpDisplayVariable(String browser) {
      // For "IE" on Windows with no config entry, this gives "*iexplore $display$|" followed by
      // IE_LOCATION_WIN.
      return "*" + getSeleniumBrowser(browser) + " $display$|" + getBrowserLocation(browser);
  }
}
