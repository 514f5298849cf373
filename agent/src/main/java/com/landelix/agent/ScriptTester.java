/*
 * Runs one local script file once in Firefox as a validation run. It prints where the agent config
 * file is expected and builds a loader that reads the script and its companion files from the
 * script's own directory. It then picks full or lite mode from the script text and hands
 * everything to a JavaScriptExecutor. The report goes to validation.txt beside the script, and the
 * reporter appends headers.txt to it when it finishes, which happens even if the run throws.
 */
package com.landelix.agent;

import com.landelix.agent.api.BrowserMobControl;
import com.landelix.agent.api.GlobalTestContext;
import com.landelix.agent.api.LogBuffer;
import com.landelix.agent.browsers.BrowserLocationFactory;
import com.landelix.agent.config.AgentSettings;
import com.landelix.agent.selenium.JavaScriptExecutor;
import com.landelix.agent.selenium.MockScriptSelector;
import com.landelix.agent.selenium.ScriptSelector;
import com.landelix.core.io.LockingChainingWriter;
import com.landelix.core.script.TestScriptParser;
import com.landelix.core.util.IOUtils;
import com.landelix.internal.api.TestScript;
import com.landelix.internal.api.TestScriptType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ScriptTester {

    public static void test(String file) throws Exception {
        test(file, false);
    }

    /**
     * After a completed run the JVM exits with status 1 instead of returning; an exception from
     * the run propagates once the reporter has finished.
     */
    public static void test(String file, boolean firebug) throws Exception {
        File configFile = AgentSettings.configFile();

        System.out.println("");
        System.out.println("******************************************************");
        // Purely informational: a missing config file does not stop the run.
        if (configFile.exists()) {
            System.out.println("Using config file at:");
            System.out.println("");
            System.out.println(configFile.getAbsolutePath());
        } else {
            System.out.println("No config file detected at:");
            System.out.println("");
            System.out.println(configFile.getAbsolutePath());
            System.out.println("");
            System.out.println("If you create this file, you can specify where");
            System.out.println("Firefox is located by adding the following line: ");
            System.out.println("");
            System.out.println("FF3=C:\\\\Path\\\\To\\\\firefox.exe");
        }
        System.out.println("******************************************************");
        System.out.println("");

        final File script = new File(file);
        if (!script.exists()) {
            throw new IllegalArgumentException("Script not found at " + file);
        }

        final File parentDir = script.getParentFile();

        final File headersFile = new File(parentDir, "headers.txt");
        final File validationFile = new File(parentDir, "validation.txt");

        // The bare file name lets the loader below, which resolves a script's name against
        // parentDir, read the same file again.
        final TestScript testScript = new TestScript("TEST", 0L, script.getName());

        ScriptSelector scriptSelector = new MockScriptSelector(
                testScript,
                script);

        // Reads everything from the script's directory, so cleanup has nothing to release.
        ScriptLoader downloader = new ScriptLoader() {
            public String getFilePath(TestScript script, String fileName) {
                return new File(parentDir, fileName).getAbsolutePath();
            }

            public void cleanup() {
                // NOOP
            }

            public String getScriptContents(TestScript script) throws IOException {
                return IOUtils.readFully(new FileInputStream(new File(parentDir, script.getName())));
            }
        };

        // The script is read here only to choose the mode; JS_FULL also sets the reporter's rbu
        // flag and the executor's full flag.
        TestScriptType type = TestScriptParser.isFullType(IOUtils.readFully(new FileInputStream(script)))
                ? TestScriptType.JS_FULL
                : TestScriptType.JS_LITE;

        // Uses the browser path found for the FF3 key, the same key the config hint above asks the
        // user to set.
        String launchString = "*bm-firefox " + BrowserLocationFactory.getBrowserLocation("FF3");

        // Shared: the executor writes headers through it, and the reporter's finish closes it and
        // appends headersFile to the report.
        LockingChainingWriter headerWriter = new LockingChainingWriter(headersFile);
        // With no ValidationResult, finish skips conversion, screenshots and uploads, so the null
        // screenshot file, bucket, conversion file and S3 service are never touched.
        ValidationTransactionReporter reporter = new ValidationTransactionReporter(null,
                validationFile,
                (type == TestScriptType.JS_FULL),
                null, null, testScript, headersFile, headerWriter, null, 1, null);

        GlobalTestContext testContext = new GlobalTestContext(reporter);
        testContext.setLocation("LOCAL");
        testContext.setValidation(true);
        testContext.setCheckTimeout(false);

        try {
            // Each BrowserMobControl the executor installs gets a new LogBuffer after the default
            // setup runs.
            JavaScriptExecutor js = new JavaScriptExecutor(testContext, scriptSelector, 0, downloader, type == TestScriptType.JS_FULL, launchString, 1, firebug) {
                protected void setBrowserMobControl(BrowserMobControl browserMobControl) {
                    super.setBrowserMobControl(browserMobControl);

                    browserMobControl.setLogBuffer(new LogBuffer(true, true, false));
                }
            };

            js.setHeaderWriter(headerWriter);

            js.startAndWait();
        } finally {
            // If no transaction was recorded, validation.txt ends up holding only the appended
            // headers.
            reporter.finish();
        }

        System.exit(1);
    }

}
