package com.landelix.agent.api;

/**
 * The browser a user's script has open, whichever driver runs it.
 */
public interface ActiveBrowserInterface {
    void closeBrowser();

    void forceStop();

    /**
     * Replaced at each new transaction, so page views count against that transaction.
     */
    void setMonitoringUnitCounter(MonitoringUnitCounter monitoringUnitCounter);

    /**
     * Called as each step ends; a step counts as one page view.
     */
    void endStep();
}
