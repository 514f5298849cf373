/*
 * Declares a callback for submitting a screenshot file under a storage key.
 */
package com.landelix.agent;

import java.io.File;

public interface ScreenshotUploader {
    public void submit(File file, String key);
}
