/*
 * Stand-in for Firefox of Selenium 2.0b3's age, which this machine lacks; stubs/firefox starts it,
 * and the FF3 setting points at that script. It is started and stopped as FirefoxBinary starts
 * and kills Firefox: the profile's folder comes in XRE_PROFILE_PATH, and its user.js gives the
 * proxy and the WebDriver port. Its page work is done by Selenium's HtmlUnit driver, JavaScript on,
 * through the profile's proxy.
 *   -silent                 the profile-cleaning run: exits at once
 *   -new-instance <url>     Selenium RC: plays the browser's side of the driver protocol for the
 *                           session in <url> (RemoteRunner.html's query), running each command
 *                           through Selenium's WebDriverCommandProcessor
 *   otherwise               WebDriver: serves Selenium's DriverServlet at /hub on the profile's
 *                           webdriver_firefox_port, where FirefoxDriver looks for its extension
 */
package com.landelix.stubs;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.landelix.core.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.openqa.jetty.http.HttpContext;
import org.openqa.jetty.http.SocketListener;
import org.openqa.jetty.jetty.Server;
import org.openqa.jetty.jetty.servlet.ServletHandler;
import org.openqa.jetty.util.InetAddrPort;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.Platform;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverCommandProcessor;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.openqa.selenium.internal.seleniumemulation.SeleneseCommand;
import org.openqa.selenium.remote.server.DefaultDriverSessions;
import org.openqa.selenium.remote.server.DriverFactory;
import org.openqa.selenium.remote.server.DriverServlet;

public class StubFirefox {
    private static final Pattern PREF = Pattern.compile("user_pref\\(\"([^\"]+)\",\\s*\"?(.*?)\"?\\);");

    private final Map<String, String> prefs = new HashMap<String, String>();

    StubFirefox(File userJs) throws IOException {
        Matcher matcher = PREF.matcher(IOUtils.readFully(new FileInputStream(userJs)));
        while (matcher.find()) {
            prefs.put(matcher.group(1), matcher.group(2));
        }
    }

    HtmlUnitDriver newDriver() {
        HtmlUnitDriver driver = new HtmlUnitDriver(BrowserVersion.FIREFOX_3);
        driver.setJavascriptEnabled(true);
        // Only a manual proxy (type 1) for plain HTTP is applied. Firefox also follows PAC,
        // auto-detected and system proxy settings, and the network.proxy.ssl pair for HTTPS, all
        // of which are ignored here.
        if ("1".equals(prefs.get("network.proxy.type"))) {
            driver.setProxy(prefs.get("network.proxy.http"), Integer.parseInt(prefs.get("network.proxy.http_port")));
        }
        // Firefox starts on a blank page
        driver.get("about:blank");
        return driver;
    }

    /**
     * Asks the RC server for commands as selenium-remoterunner.js does, and answers each with its
     * result, until the process is killed.
     */
    void runRemoteSession(String runnerUrl) throws IOException, InterruptedException {
        Map<String, String> query = parseQuery(new URL(runnerUrl).getQuery());
        HtmlUnitDriver driver = newDriver();
        // the runner opens the application's window on the server's blank page
        driver.get(new URL(new URL(runnerUrl), "Blank.html").toString());
        WebDriverCommandProcessor processor = new WebDriverCommandProcessor(query.get("baseUrl"), driver);
        String params = "&localFrameAddress=top&seleniumWindowName=&uniqueId=sel_" + new Random().nextInt(100000)
                + "&sessionId=" + query.get("sessionId");
        Context context = Context.enter();
        Scriptable scope = context.initStandardObjects();
        String result = "START";
        for (int sequence = 0; ; sequence++) {
            String flag = result.equals("START") ? "seleniumStart=true" : result.equals("RETRY") ? "retry=true" : "";
            String reply = post(query.get("driverUrl") + "?" + flag + params + "&sequenceNumber=" + sequence,
                    "postedData=" + URLEncoder.encode(result, "UTF-8"));
            // json={command:"…",target:"…",value:"…"}, which the runner evaluates as it comes
            Scriptable json = (Scriptable) context.evaluateString(scope, reply.trim(), "command", 1, null);
            String name = (String) ScriptableObject.getProperty(json, "command");
            if (name.equals("retryLast")) {
                Thread.sleep(1000);
                result = "RETRY";
                continue;
            }
            result = run(processor, name, new String[]{(String) ScriptableObject.getProperty(json, "target"),
                    (String) ScriptableObject.getProperty(json, "value")});
        }
    }

    /**
     * @return "OK", "OK,<result>" (an array's items joined by commas, with commas and backslashes
     *         escaped) or "ERROR: <message>", as the browser answers
     */
    private static String run(WebDriverCommandProcessor processor, String name, String[] args) {
        try {
            SeleneseCommand command = processor.getMethod(name);
            if (command == null) {
                throw new UnsupportedOperationException(name);
            }
            Object value = command.apply(processor.getWrappedDriver(), args);
            if (value instanceof Object[]) {
                Object[] items = (Object[]) value;
                StringBuilder joined = new StringBuilder();
                for (int i = 0; i < items.length; i++) {
                    joined.append(i > 0 ? "," : "").append(String.valueOf(items[i]).replace("\\", "\\\\").replace(",", "\\,"));
                }
                value = joined;
            }
            return value == null ? "OK" : "OK," + value;
        } catch (RuntimeException e) {
            return "ERROR: " + e.getMessage();
        }
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return IOUtils.readFully(connection.getInputStream());
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    /**
     * Serves the WebDriver wire protocol as FirefoxDriver's extension does; every new session is an
     * HtmlUnit driver of this profile.
     */
    void serveWebDriver() throws Exception {
        Server server = new Server();
        server.addListener(new SocketListener(new InetAddrPort("127.0.0.1", Integer.parseInt(prefs.get("webdriver_firefox_port")))));
        HttpContext context = new HttpContext(server, "/");
        context.setAttribute(DriverServlet.SESSIONS_KEY, new DefaultDriverSessions(Platform.getCurrent(), new DriverFactory() {
            public void registerDriver(Capabilities capabilities, Class<? extends WebDriver> implementation) {
            }

            public WebDriver newInstance(Capabilities capabilities) {
                return newDriver();
            }

            public boolean hasMappingFor(Capabilities capabilities) {
                return true;
            }
        }) {
        });
        ServletHandler servlets = new ServletHandler();
        servlets.addServlet("WebDriver remote server", "/hub/*", DriverServlet.class.getName());
        context.addHandler(servlets);
        server.addContext(context);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        List<String> flags = Arrays.asList(args);
        if (flags.contains("-silent")) {
            return;
        }
        StubFirefox firefox = new StubFirefox(new File(System.getenv("XRE_PROFILE_PATH"), "user.js"));
        int newInstance = flags.indexOf("-new-instance");
        if (newInstance >= 0) {
            firefox.runRemoteSession(args[newInstance + 1]);
        } else {
            firefox.serveWebDriver();
        }
    }
}
