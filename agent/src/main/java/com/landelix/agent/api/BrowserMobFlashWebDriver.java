/*
 * Runs Flash calls through a WebDriver that must also implement JavascriptExecutor. The
 * constructor looks the element up by id, and each call runs the generated script and turns its
 * result into a string.
 */
package com.landelix.agent.api;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class BrowserMobFlashWebDriver extends BrowserMobFlash {
    private WebDriver driver;

    public BrowserMobFlashWebDriver(WebDriver driver, String flashObjectId) {
        this.driver = driver;
        this.flashObjectId = flashObjectId;
        WebElement element = driver.findElement(By.id(flashObjectId));
        if (element == null) {
            throw new RuntimeException("Flash object not found with ID " + flashObjectId);
        }
        this.flashJSStringPrefix = getPrefix(flashObjectId);
    }

    @Override
    public String call(String functionName, String... args) {
        return eval(jsForFunction(functionName, args));
    }

    private String eval(String script) {
        // The cast throws ClassCastException if the driver cannot execute scripts.
        JavascriptExecutor js = (JavascriptExecutor)driver;
        Object obj = js.executeScript(script);
        // A null script result stays null instead of becoming "null", so IsPlaying reads it as
        // false and the int getters fail to parse it.
        if (obj == null) {
            return null;
        }
        return obj.toString();
    }
}
