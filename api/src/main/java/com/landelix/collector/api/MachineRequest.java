package com.landelix.collector.api;

import com.landelix.internal.api.LoadTest;

import java.io.Serializable;

/**
 * The collector's answer to a registering agent: the load test, where its files are, and the
 * number of the agent's first user.
 */
public class MachineRequest implements Serializable {
    private String collectorId;
    private LoadTest loadTest;
    private String testS3Bucket;
    private String scriptS3Bucket;
    /**
     * Number of this agent's first user, as handed out by the collector.
     */
    private int baseUserCount;

    /**
     * All fields are set only here and there are no setters, so a request does not change after it
     * is built.
     */
    public MachineRequest(String collectorId, LoadTest loadTest, String testS3Bucket, String scriptS3Bucket, int baseUserCount) {
        this.collectorId = collectorId;
        this.loadTest = loadTest;
        this.testS3Bucket = testS3Bucket;
        this.scriptS3Bucket = scriptS3Bucket;
        this.baseUserCount = baseUserCount;
    }

    public String getCollectorId() {
        return collectorId;
    }

    public LoadTest getLoadTest() {
        return loadTest;
    }

    public String getTestS3Bucket() {
        return testS3Bucket;
    }

    public String getScriptS3Bucket() {
        return scriptS3Bucket;
    }

    public int getBaseUserCount() {
        return baseUserCount;
    }
}
