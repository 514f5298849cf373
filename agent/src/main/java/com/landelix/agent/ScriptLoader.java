package com.landelix.agent;

import com.landelix.internal.api.TestScript;

import java.io.IOException;

/**
 * Same operations as ScriptDownloader: script text, local file paths and cleanup.
 */
public interface ScriptLoader {
    String getScriptContents(TestScript script) throws IOException;
    String getFilePath(TestScript script, String fileName);
    void cleanup();
}
