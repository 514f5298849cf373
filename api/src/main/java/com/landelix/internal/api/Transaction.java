/*
 * Records one transaction: the script it ran, its timing, its outcome and error details, plus its
 * steps. A step added without a number is numbered by its position. Byte totals are summed from
 * the steps on each call, but the object count is only whatever was last set. Active time is
 * computed from the start, the end or now, less the paused time.
 */
package com.landelix.internal.api;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One run of a script by one user: its steps, its times and its outcome. The context id names the
 * transaction's rows and artifacts.
 */
public class Transaction implements Serializable {
    private String contextId;
    private TestScript script;
    private Date start;
    private Date end;
    /**
     * Milliseconds subtracted from the active time; it is only set, never accumulated here.
     */
    private long timePaused;
    private boolean success;
    private boolean stopped;
    private boolean timedOut;
    private int userNum;
    private int objectCount;
    private String errorMessage;
    private int errorLineNumber;
    private String errorScreenshotId;
    private String sourceIPAddress;
    /**
     * A copy-on-write list, so steps can be added while getBytes or another reader iterates over
     * them.
     */
    private List<TransactionStep> steps = new CopyOnWriteArrayList<TransactionStep>();
    /**
     * Keeps insertion order; the map is returned live by getNameValuePairs.
     */
    private Map<String, String> nameValuePairs = new LinkedHashMap<String, String>();

    public Transaction(String contextId, TestScript script, Date start) {
        this.contextId = contextId;
        this.script = script;
        this.start = start;
    }

    public String getContextId() {
        return contextId;
    }

    /**
     * A step without its own number is numbered by its place in the transaction.
     */
    public void addStep(TransactionStep step) {
        // Only an unnumbered step (0) is renumbered, so the third step added without a number
        // becomes 3. A step that carries its own number keeps it, even if another step already has
        // that number.
        if (step.getStep() == 0) {
            step.setStep(steps.size() + 1);
        }
        steps.add(step);
    }

    public List<TransactionStep> getSteps() {
        return steps;
    }

    public int getStepCount() {
        return steps.size();
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    /**
     * From start to end (or now, while open), less the time paused.
     */
    public long getTimeActive() {
        // While the end is unset, the current time is used. For example, start 1000, end 4000 and
        // 500 paused gives 2500 ms.
        long until = end != null ? end.getTime() : System.currentTimeMillis();
        return until - start.getTime() - timePaused;
    }

    public long getTimePaused() {
        return timePaused;
    }

    public void setTimePaused(long timePaused) {
        this.timePaused = timePaused;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    /**
     * Reports the timedOut flag set by setTimedOut.
     */
    public boolean commandTimeout() {
        return timedOut;
    }

    public int getUserNum() {
        return userNum;
    }

    public void setUserNum(int userNum) {
        this.userNum = userNum;
    }

    /**
     * Recomputed on each call from the steps' current objects, so it grows while steps are still
     * recording.
     */
    public long getBytes() {
        long bytes = 0;
        for (TransactionStep step : steps) {
            bytes += step.getBytes();
        }
        return bytes;
    }

    /**
     * Not derived from the steps; it returns only what setObjectCount stored, 0 until then.
     */
    public int getObjectCount() {
        return objectCount;
    }

    public void setObjectCount(int objectCount) {
        this.objectCount = objectCount;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getErrorLineNumber() {
        return errorLineNumber;
    }

    public void setErrorLineNumber(int errorLineNumber) {
        this.errorLineNumber = errorLineNumber;
    }

    public String getErrorScreenshotId() {
        return errorScreenshotId;
    }

    public void setErrorScreenshotId(String errorScreenshotId) {
        this.errorScreenshotId = errorScreenshotId;
    }

    /**
     * Both script getters read through the TestScript given to the constructor.
     */
    public String getScriptId() {
        return script.getExternalId();
    }

    public String getScriptName() {
        return script.getName();
    }

    public String getSourceIPAddress() {
        return sourceIPAddress;
    }

    public void setSourceIPAddress(String sourceIPAddress) {
        this.sourceIPAddress = sourceIPAddress;
    }

    public Map<String, String> getNameValuePairs() {
        return nameValuePairs;
    }
}
