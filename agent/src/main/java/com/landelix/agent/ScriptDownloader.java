/*
 * Abstracts fetching a test script's contents, locating its named files, and a cleanup step.
 */
package com.landelix.agent;

import com.landelix.internal.api.TestScript;

import java.io.IOException;

public interface ScriptDownloader {
  String getScriptContents(TestScript testScript ) throws IOException;

  String getFilePath(TestScript testScript, String fileName);

  void cleanup();

}
