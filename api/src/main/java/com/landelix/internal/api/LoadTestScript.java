package com.landelix.internal.api;

import java.io.Serializable;

/**
 * A script of a load test with the percentage of transactions that run it.
 */
public class LoadTestScript implements Serializable {
    private TestScript testScript;
    /**
     * A whole-number percent, for example 25 for one transaction in four.
     */
    private int percentage;

    public LoadTestScript(TestScript testScript, int percentage) {
        this.testScript = testScript;
        this.percentage = percentage;
    }

    public TestScript getTestScript() {
        return testScript;
    }

    public int getPercentage() {
        return percentage;
    }
}
