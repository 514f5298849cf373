/*
 * Checks that the selector draws scripts in proportion to their percentages: with weights 20 and
 * 80 over 5000 draws, the first script must come up close to a fifth of the time.
 */
package com.landelix.agent.selenium;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.landelix.internal.api.LoadTestScript;
import com.landelix.internal.api.TestScript;

import java.util.Arrays;

import org.junit.Test;

public class LoadTestScriptSelectorTest {

    @Test
    public void scriptsAreDrawnByTheirPercentages() {
        TestScript rare = new TestScript("rare", 1L, "rare.js");
        TestScript common = new TestScript("common", 1L, "common.js");
        LoadTestScriptSelector selector = new LoadTestScriptSelector(Arrays.asList(
                new LoadTestScript(rare, 20), new LoadTestScript(common, 80)));
        int rareCount = 0;
        for (int i = 0; i < 5000; i++) {
            TestScript selected = selector.selectScript();
            assertNotNull(selected);
            // Compares by identity, so the test also requires that the selector hands back the
            // very TestScript instance it was given.
            if (selected == rare) {
                rareCount++;
            }
        }
        // The expected count is 5000 * 20 / 100 = 1000, and the gap must stay under 150, so any
        // count from 851 to 1149 passes.
        assertTrue("rare drawn " + rareCount + " times", Math.abs(rareCount - 5000 * 20 / 100) < 150);
    }
}
