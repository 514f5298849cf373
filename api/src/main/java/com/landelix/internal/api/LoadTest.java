/*
 * Serializable holder for a load test: its weighted scripts, its ordered plan of parts, the script
 * type, the region and its start and end dates. Everything is set once in the constructor and only
 * read through getters.
 */
package com.landelix.internal.api;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A load test: its scripts, its plan of parts from the start date, and where it runs.
 */
public class LoadTest implements Serializable {
    private List<LoadTestScript> scripts;
    /**
     * Parts run in list order; a RAMP part grows from the previous part's user count to its own
     * maximum.
     */
    private List<LoadTestPart> parts;
    private TestScriptType type;
    private Region region;
    private Date start;
    private Date end;

    /**
     * The lists are stored as given, so later changes the caller makes to them show through the
     * getters.
     */
    public LoadTest(List<LoadTestScript> scripts, List<LoadTestPart> parts, TestScriptType type, Region region, Date start, Date end) {
        this.scripts = scripts;
        this.parts = parts;
        this.type = type;
        this.region = region;
        this.start = start;
        this.end = end;
    }

    public List<LoadTestScript> getScripts() {
        return scripts;
    }

    public List<LoadTestPart> getParts() {
        return parts;
    }

    public TestScriptType getType() {
        return type;
    }

    public Region getRegion() {
        return region;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}
