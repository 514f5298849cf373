package com.landelix.stubs;

import static org.junit.Assert.assertTrue;

import com.landelix.agent.AgentMain;
import com.landelix.core.util.IOUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FULL scripts under `AgentMain -test`, in its own JVM, on the stand-in browser (FF3 set to
 * stubs/firefox, which runs from this test's class path).
 */
public class FullScriptTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer site;
    private String base;

    @Before
    public void startSite() throws IOException {
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String page = exchange.getRequestURI().getPath().equals("/next")
                        ? "<html><head><title>Next</title></head><body><p id='msg'>Arrived</p></body></html>"
                        : "<html><head><title>Shop</title></head><body><input id='q'/><a id='next' href='/next'>Next</a></body></html>";
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        site.start();
        base = "http://127.0.0.1:" + site.getAddress().getPort();
    }

    @After
    public void stopSite() {
        site.stop(0);
    }

    private String validate(String script) throws Exception {
        File home = folder.newFolder();
        new File(home, ".browserMob").mkdirs();
        Files.write(new File(home, ".browserMob/config.properties").toPath(),
                ("FF3=" + new File("firefox").getAbsolutePath()).getBytes(StandardCharsets.UTF_8));
        File file = new File(folder.newFolder(), "full.js");
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, AgentMain.class.getName(), "-test", file.getPath()).redirectErrorStream(true);
        builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
        Process process = builder.start();
        String output = IOUtils.readFully(process.getInputStream());
        process.waitFor();
        assertTrue(output, output.contains("Script complete."));
        return new String(Files.readAllBytes(new File(file.getParentFile(), "validation.txt").toPath()), StandardCharsets.UTF_8);
    }

    private void assertPagesRecorded(String validation) {
        assertTrue(validation, validation.startsWith("***** TEST PASSED *****"));
        assertTrue(validation, validation.contains("at Next: Arrived"));
        assertTrue(validation, validation.matches("(?s).*\nHome\n.*\t200\t\\d+ms\t" + base + "/index\n.*"
                + "\nNext\n.*\t200\t\\d+ms\t" + base + "/next\n.*"));
    }

    @Test
    public void seleniumRcScriptRunsInTheStandInBrowser() throws Exception {
        assertPagesRecorded(validate("var s = browserMob.openBrowser();\n"
                + "browserMob.beginTransaction();\n"
                + "browserMob.beginStep('Home');\n"
                + "s.open('" + base + "/index');\n"
                + "if (s.getTitle() != 'Shop') throw 'title ' + s.getTitle();\n"
                + "s.type('id=q', 'shoes');\n"
                + "browserMob.beginStep('Next');\n"
                + "s.click('id=next');\n"
                + "s.waitForPageToLoad(10000);\n"
                + "browserMob.log('at ' + s.getTitle() + ': ' + s.getText('id=msg'));\n"
                + "browserMob.endTransaction();\n"));
    }

    @Test
    public void webDriverScriptRunsInTheStandInBrowser() throws Exception {
        assertPagesRecorded(validate("var d = browserMob.openBrowserWebDriver();\n"
                + "var By = org.openqa.selenium.By;\n"
                + "browserMob.beginTransaction();\n"
                + "browserMob.beginStep('Home');\n"
                + "d.get('" + base + "/index');\n"
                + "d.findElement(By.id('q')).sendKeys('shoes');\n"
                + "browserMob.beginStep('Next');\n"
                + "d.findElement(By.id('next')).click();\n"
                + "browserMob.log('at ' + d.getTitle() + ': ' + d.findElement(By.id('msg')).getText());\n"
                + "browserMob.endTransaction();\n"));
    }

    @Test
    public void failedBrowserCommandFailsTheScriptAtItsLine() throws Exception {
        String validation = validate("var s = browserMob.openBrowser();\n"
                + "browserMob.beginStep('Home');\n"
                + "s.open('" + base + "/index');\n"
                + "s.click('id=missing');\n");
        assertTrue(validation, validation.contains("***** ERROR DETECTED *****"));
        // the browser's "ERROR: <message>" answer, carried back to the script
        assertTrue(validation, validation.contains("Error Message: ERROR: "));
        assertTrue(validation, validation.contains("Error Line Num: 4\n"));
    }
}
