/*
 * One labelled step of a transaction and the requests recorded during it. Its number stays 0 until
 * it is set, which Transaction.addStep does for unnumbered steps. Its bytes and object count are
 * derived from the object list on each call. Its active time runs from start to end, or to now
 * while open, less the paused time.
 */
package com.landelix.internal.api;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A labelled step of a transaction and the objects (requests) made during it.
 */
public class TransactionStep implements Serializable {
    /**
     * 0 means not yet numbered; Transaction.addStep assigns the step's position in that case.
     */
    private int step;
    private String label;
    private Date start;
    private Date end;
    private long timePaused;
    /**
     * A copy-on-write list, so the HTTP client can add objects while readers iterate. The list is
     * typed by the public interface, but getBytes casts each element to the internal class.
     */
    private List<com.landelix.api.TransactionStepObject> objects = new CopyOnWriteArrayList<com.landelix.api.TransactionStepObject>();
    private Map<String, String> nameValuePairs = new LinkedHashMap<String, String>();

    public TransactionStep(Date start, String label) {
        this.start = start;
        this.label = label;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public String getLabel() {
        return label;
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
        // With start 2000, end 2600 and 100 paused, this gives 500 ms; without an end, the current
        // time stands in.
        long until = end != null ? end.getTime() : System.currentTimeMillis();
        return until - start.getTime() - timePaused;
    }

    public long getTimePaused() {
        return timePaused;
    }

    public void setTimePaused(long timePaused) {
        this.timePaused = timePaused;
    }

    public long getBytes() {
        long bytes = 0;
        for (com.landelix.api.TransactionStepObject obj : objects) {
            // Any object that is not the internal TransactionStepObject makes this cast throw
            // ClassCastException.
            bytes += ((TransactionStepObject) obj).getBytes();
        }
        return bytes;
    }

    /**
     * Counts every object in the list, finished or still in flight.
     */
    public int getObjectCount() {
        return objects.size();
    }

    public Map<String, String> getNameValuePairs() {
        return nameValuePairs;
    }

    public List<com.landelix.api.TransactionStepObject> getObjects() {
        return objects;
    }
}
