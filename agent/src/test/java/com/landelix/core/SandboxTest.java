/*
 * Exercises the scripting sandbox and the script parser. The first test lets scripts reach one
 * extra package and shows that a class outside the visible set is refused. It also shows that a
 * second thread can stop an endless loop, and that reset makes the context usable again. The
 * second test checks which calls mark a script as a full (browser) script and which data file
 * names are extracted.
 */
package com.landelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.landelix.core.rhino.SandboxedContextFactory;
import com.landelix.core.rhino.StoppableContext;
import com.landelix.core.rhino.StoppedExecutionException;
import com.landelix.core.script.TestScriptParser;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public class SandboxTest {

    @Test
    public void scriptsSeeOnlyVisibleClassesAndStopWhenAsked() throws Exception {
        SandboxedContextFactory factory = new SandboxedContextFactory();
        // Makes classes in java.util.concurrent.atomic reachable from scripts, which the
        // AtomicInteger line depends on.
        factory.visibleClasses().add("java.util.concurrent.atomic");
        // The context stays entered on this thread until the Context.exit in the finally block.
        final StoppableContext cx = (StoppableContext) factory.enterContext();
        try {
            cx.setMaximumInterpreterStackDepth(50);
            Scriptable scope = new ImporterTopLevel(cx);
            assertEquals(Integer.valueOf(3), cx.evaluateString(scope, "new java.util.concurrent.atomic.AtomicInteger(3).get()", "ok", 1, null));
            try {
                // java.io was never added to the visible classes, so this must raise a
                // RhinoException.
                cx.evaluateString(scope, "new java.io.File('/').exists()", "refused", 1, null);
                fail("java.io.File is outside the visible classes");
            } catch (RhinoException expected) {
                // the sandbox refused it
            }

            // After 200 ms this thread calls stop on the context while the main thread is still
            // spinning in the endless loop below.
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                    }
                    cx.stop();
                }
            }.start();
            try {
                cx.evaluateString(scope, "while (true) {}", "loop", 1, null);
                fail("the loop should have been stopped");
            } catch (StoppedExecutionException expected) {
                // stopped
            }
            // After reset, the same context and scope must evaluate a new script normally.
            cx.reset();
            assertEquals("again", cx.evaluateString(scope, "'again'", "after", 1, null));
        } finally {
            // Pairs with enterContext above, so the thread leaves the context even if an assertion
            // fails.
            Context.exit();
        }
    }

    @Test
    public void parserTellsFullScriptsAndFindsDataFiles() {
        assertTrue(TestScriptParser.isFullType("var s = browserMob.openBrowser();"));
        // A space before the dot still counts, and openBrowserWebDriver is a full-script call as
        // well.
        assertTrue(TestScriptParser.isFullType("var d = browserMob .openBrowserWebDriver();"));
        assertFalse(TestScriptParser.isFullType("var c = browserMob.openHttpClient();"));
        // Names come back in first-seen order and each appears once. The repeated users.csv is
        // kept once. Single and double quotes both work, as do spaces inside the parentheses.
        // getCSV(name), which has no string literal, adds nothing.
        assertEquals(new LinkedHashSet<String>(Arrays.asList("users.csv", "ids.csv", "body.xml", "x.bin")),
                TestScriptParser.parseFileNames("browserMob.getCSV('users.csv'); browserMob.getCSVSingleColumn(\"ids.csv\");\n"
                        + "browserMob.getFile( 'body.xml' ); browserMob.filePath('x.bin'); browserMob.getCSV('users.csv'); browserMob.getCSV(name);"));
    }
}
