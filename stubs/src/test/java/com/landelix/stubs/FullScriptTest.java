package com.landelix.stubs;

import static org.junit.Assert.assertFalse;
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
    private static final String[] FLASH_CACHES = {".adobe/Flash_Player/APSPrivateData2", ".adobe/Flash_Player/AssetCache",
            ".macromedia/Flash_Player/macromedia.com", ".macromedia/Flash_Player/#SharedObjects"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer site;
    private String base;

    @Before
    public void startSite() throws IOException {
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/moved")) {
                    exchange.getResponseHeaders().add("Location", "/next");
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return;
                }
                String page = path.equals("/next")
                        ? "<html><head><title>Next</title></head><body><p id='msg'>Arrived</p></body></html>"
                        : path.equals("/flash")
                        // a movie object with the Flash and FlexMonkey entry points the scripts call
                        ? "<html><head><title>Movie</title></head><body><div id='movie'></div><script>"
                                + "var m = document.getElementById('movie'); m.vars = {};"
                                + "m.SetVariable = function(n, v) { this.vars[n] = v; };"
                                + "m.GetVariable = function(n) { return this.vars[n]; };"
                                + "m.playFromSelenium = function(xml) { return 'true'; };</script></body></html>"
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

    private File home;

    private String validate(String script) throws Exception {
        home = folder.newFolder();
        for (String cache : FLASH_CACHES) {
            new File(home, cache).mkdirs();
            Files.write(new File(home, cache + "/cached").toPath(), new byte[1]);
        }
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
        // the browser launch clears every Flash cache folder
        for (String cache : FLASH_CACHES) {
            assertFalse(cache, new File(home, cache + "/cached").exists());
        }
    }

    @Test
    public void browserCommandsTakeQuotedValuesAndNegatedChecks() throws Exception {
        String validation = validate("var s = browserMob.openBrowser(true);\n"
                + "browserMob.beginStep('Movie');\n"
                + "s.open('" + base + "/flash');\n"
                + "s.verifyNotTitle('Shop');\n"
                + "s.flexMonkey('movie').input('name', \"it's me\");\n"
                + "var f = browserMob.getFlashControl('movie');\n"
                + "f.SetVariable('greeting', \"it's \\\\ here\");\n"
                + "browserMob.log('flash says ' + f.GetVariable('greeting'));\n");
        assertTrue(validation, validation.startsWith("***** TEST PASSED *****"));
        assertTrue(validation, validation.contains("flash says it's \\ here\n"));
    }

    @Test
    public void closedBrowserLeavesAFreshClientAndANewBrowserIsRecorded() throws Exception {
        String validation = validate("var s = browserMob.openBrowser();\n"
                + "browserMob.beginStep('Home');\n"
                + "s.open('" + base + "/index');\n"
                + "browserMob.closeBrowser();\n"
                + "browserMob.beginStep('Plain');\n"
                + "browserMob.openHttpClient().get('" + base + "/moved', 200);\n"
                + "browserMob.beginStep('Again');\n"
                + "browserMob.openBrowserWebDriver().get('" + base + "/next');\n");
        assertTrue(validation, validation.startsWith("***** TEST PASSED *****"));
        // the fresh client follows the redirect itself, and each step records its own request
        assertTrue(validation, validation.matches("(?s).*\nPlain\n.*\t200\t\\d+ms\t" + base + "/moved\n"
                + ".*\nAgain\n.*\t200\t\\d+ms\t" + base + "/next\n.*"));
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
