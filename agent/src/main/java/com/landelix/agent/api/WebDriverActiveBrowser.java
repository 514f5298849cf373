/*
 * Adapts a RemoteWebDriver to the active-browser interface. Closing and force-stopping both quit
 * the driver, and each ended step counts one page view.
 */
package com.landelix.agent.api;

import org.openqa.selenium.remote.RemoteWebDriver;

public class WebDriverActiveBrowser implements ActiveBrowserInterface {

    private RemoteWebDriver driver;
    private MonitoringUnitCounter monitoringUnitCounter;

    public WebDriverActiveBrowser(RemoteWebDriver driver) {
        this.driver = driver;
    }

    public void closeBrowser() {
        driver.quit();
    }

    public void forceStop() {
        driver.quit();
    }

    public void setMonitoringUnitCounter(MonitoringUnitCounter monitoringUnitCounter) {
        this.monitoringUnitCounter = monitoringUnitCounter;
    }

    /**
     * setMonitoringUnitCounter must be called first, because a null counter here throws
     * NullPointerException.
     */
    public void endStep() {
        monitoringUnitCounter.incrementPageViews();
    }
}
