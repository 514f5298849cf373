/*
 * End-to-end checks of script validation. Each test writes a script and a users.csv into a fresh
 * folder, runs the script in a child JVM, and reads the validation report written next to it. A
 * loopback server, started before and stopped after each test, serves the pages.
 */
package com.landelix.agent;

import static org.junit.Assert.assertTrue;

import com.landelix.core.util.IOUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs scripts as `AgentMain -test` does, in its own JVM, against a loopback server.
 */
public class LiteScriptTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "<html>hello</html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("X-Served-By", "loopback");
                // Only /missing gets a 404; every path answers with the same 18-byte body.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Set by validate so a test can read other files from the same run's folder, such as
     * headers.txt.
     */
    private File dir;

    private String validate(String script) throws Exception {
        dir = folder.newFolder();
        Files.write(new File(dir, "users.csv").toPath(), "name\nann\n".getBytes(StandardCharsets.UTF_8));
        File file = new File(dir, "script.js");
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        // Uses the same Java binary and class path as this JVM, and points user.home into the
        // temporary folder so anything the agent writes under home stays there.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + folder.getRoot(), "-cp", System.getProperty("java.class.path"),
                AgentMain.class.getName(), "-test", file.getPath()).redirectErrorStream(true).start();
        // Reads the output to the end before waitFor, so the child cannot block on a full output
        // pipe.
        String output = IOUtils.readFully(process.getInputStream());
        process.waitFor();
        // The child's output is the failure message, so a run that does not reach the end shows
        // what it printed.
        assertTrue(output, output.contains("Script complete."));
        return new String(Files.readAllBytes(new File(dir, "validation.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void passingScriptWritesValidationAndHeaders() throws Exception {
        String validation = validate("var c = browserMob.openHttpClient();\n"
                + "browserMob.beginTransaction();\n"
                + "browserMob.beginStep('Home');\n"
                + "var page = c.get('" + base + "/index', 200);\n"
                + "browserMob.log('hi ' + browserMob.getCSV('users.csv').get(0).get('name') + ' ' + page.getContent());\n"
                + "browserMob.endStep();\n"
                + "browserMob.endTransaction();\n");

        assertTrue(validation, validation.startsWith("***** TEST PASSED *****"));
        assertTrue(validation, validation.contains("hi ann <html>hello</html>"));
        assertTrue(validation, validation.contains("Home\n"));
        // A tab-separated request line: 18b is the byte length of <html>hello</html>, followed by
        // the status, the time and the URL.
        assertTrue(validation, validation.matches("(?s).*\t18b\t200\t\\d+ms\t" + base + "/index\n.*"));
        int headers = validation.indexOf("Full HTTP Headers");
        // The dump shows X-served-by because the JDK server normalizes each header name to a
        // single leading capital.
        assertTrue(validation, headers > 0 && validation.indexOf("GET /index HTTP/1.1", headers) > 0
                && validation.indexOf("X-served-by: loopback", headers) > 0);
        String headersFile = new String(Files.readAllBytes(new File(dir, "headers.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(headersFile, headersFile.contains("GET /index HTTP/1.1"));
    }

    @Test
    public void clientOpenedInAStepRecordsItsRequestsAndAFileRewinds() throws Exception {
        // The client is opened after beginStep, and its request must still be listed under Late.
        String validation = validate("browserMob.beginStep('Late');\n"
                + "browserMob.openHttpClient().get('" + base + "/late', 200);\n"
                + "var f = browserMob.getFile('users.csv');\n"
                + "f.readLine();\n"
                + "f.reset();\n"
                + "browserMob.log('first line again: ' + f.readLine());\n");

        assertTrue(validation, validation.startsWith("***** TEST PASSED *****"));
        // reset rewinds the file, so the second readLine returns the header line, name, again.
        assertTrue(validation, validation.contains("first line again: name\n"));
        assertTrue(validation, validation.matches("(?s).*\nLate\n.*\t18b\t200\t\\d+ms\t" + base + "/late\n.*"));
    }

    @Test
    public void unexpectedStatusFailsTheScriptAtItsLine() throws Exception {
        String validation = validate("var c = browserMob.openHttpClient();\n"
                + "browserMob.beginStep('Missing');\n"
                + "c.get('" + base + "/missing', 200);\n");

        assertTrue(validation, validation.contains("***** ERROR DETECTED *****"));
        assertTrue(validation, validation.contains("Error Message: Expected status code 200 but got 404 for " + base + "/missing\n"));
        assertTrue(validation, validation.contains("Error Line Num: 3\n"));
    }
}
