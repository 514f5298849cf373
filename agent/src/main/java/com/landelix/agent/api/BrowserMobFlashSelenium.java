/*
 * Runs Flash calls through a Selenium-style evaluator. It checks that the element exists before
 * building the script prefix and sends each generated script to getEval.
 */
package com.landelix.agent.api;

public class BrowserMobFlashSelenium extends BrowserMobFlash {
    private BrowserMobSelenium selenium;

    public BrowserMobFlashSelenium(BrowserMobSelenium selenium, String flashObjectId) {
        this.selenium = selenium;
        this.flashObjectId = flashObjectId;
        // Fails fast on a missing id, so no script is ever built for an element that is not on the
        // page.
        if (!selenium.isElementPresent(flashObjectId)) {
            throw new RuntimeException("Flash object not found with ID " + flashObjectId);
        }
        this.flashJSStringPrefix = getPrefix(flashObjectId);
    }

    @Override
    public String call(String functionName, String... args) {
        return selenium.getEval(jsForFunction(functionName, args));
    }
}
