/*
 * Serializable record of one validation run, keyed by an external id. It holds pass or fail,
 * screenshot status, run time, monitoring units, browser use and ordered step labels. Setters
 * replace values while the add methods accumulate, so callers can total several transactions into
 * one record.
 */
package com.landelix.agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValidationResult implements Serializable {

    private String externalId;
    private boolean success;
    private boolean screenshotTaken;
    private long totalTimeRun;
    private int monitoringUnits;
    private boolean isBrowserUsed;
    /**
     * Starts as an empty list; setStepMappings stores the caller's list itself, so later changes
     * to that list show through here.
     */
    private List<String> stepMappings = new ArrayList<String>();

    public ValidationResult(String externalId) {
        this.externalId = externalId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isScreenshotTaken() {
        return screenshotTaken;
    }

    public void setScreenshotTaken(boolean screenshotTaken) {
        this.screenshotTaken = screenshotTaken;
    }

    public long getTotalTimeRun() {
        return totalTimeRun;
    }

    public void setTotalTimeRun(long totalTimeRun) {
        this.totalTimeRun = totalTimeRun;
    }

    /**
     * Adds to the running total, whereas setTotalTimeRun overwrites it.
     */
    public void addRunTime(long runTime) {
        totalTimeRun += runTime;
    }

    public int getMonitoringUnits() {
        return monitoringUnits;
    }

    public void setMonitoringUnits(int monitoringUnits) {
        this.monitoringUnits = monitoringUnits;
    }

    public void addMonitoringUnits(int monitoringUnits) {
        this.monitoringUnits += monitoringUnits;
    }

    public void setStepMappings(List<String> stepMappings) {
        this.stepMappings = stepMappings;
    }

    public List<String> getStepMappings() {
        return stepMappings;
    }

    public boolean isBrowserUsed() {
        return isBrowserUsed;
    }

    public void setBrowserUsed(boolean browserUsed) {
        isBrowserUsed = browserUsed;
    }
}
