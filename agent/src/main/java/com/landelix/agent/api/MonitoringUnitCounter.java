/*
 * Counts requests and page views and records whether a browser was used, using atomic fields so
 * that several threads can update one counter without locking.
 */
package com.landelix.agent.api;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MonitoringUnitCounter {

    private AtomicInteger requests = new AtomicInteger(0);
    private AtomicInteger pageViews = new AtomicInteger(0);
    private AtomicBoolean browserUsed = new AtomicBoolean(false);

    public void incrementRequests() {
        requests.incrementAndGet();
    }

    public void incrementPageViews() {
        pageViews.incrementAndGet();
    }

    public int getRequests() {
        return requests.get();
    }

    public int getPageViews() {
        return pageViews.get();
    }

    public boolean isBrowserUsed() {
        return browserUsed.get();
    }

    public void setBrowserUsed(boolean browserUsed) {
        this.browserUsed.set(browserUsed);
    }

}
