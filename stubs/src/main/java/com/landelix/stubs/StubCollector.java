/*
 * Stand-in for the collector, which commands the agents of a load test. It serves CollectorService
 * over Hessian and the bulk upload (<url>bulk) on 127.0.0.1, keeps and prints what the agents
 * report, and drives each registered agent through its AgentService: start, active users over
 * time from AgentRunner.activeUsersAtTime, then stop. It only calls loopback: a registered
 * address that is not loopback is replaced by 127.0.0.1 with the same port.
 *
 * The load test comes from a properties file:
 *   collectorId=c1            testBucket=tests        scriptBucket=scripts
 *   type=JS_LITE              location=LOCAL          accountId=7
 *   scripts=home:70,search:30 (external id:percentage)
 *   parts=RAMP:2:4,FLAT:3:4   (type:minutes:users)
 *   tickSeconds=5             (optional, how often users are set)
 *   stopAfterSeconds=60       (optional, stop the agents before the plan ends)
 * Usage: StubCollector <port> <load test properties>
 */
package com.landelix.stubs;

import com.landelix.agent.AgentRunner;
import com.landelix.agent.api.AgentService;
import com.landelix.collector.api.CleanupStatus;
import com.landelix.collector.api.CollectorService;
import com.landelix.collector.api.MachineRequest;
import com.landelix.core.hessian.BrowserMobHessianProxyFactory;
import com.landelix.core.util.IOUtils;
import com.landelix.internal.api.LoadTest;
import com.landelix.internal.api.LoadTestFailure;
import com.landelix.internal.api.LoadTestPart;
import com.landelix.internal.api.LoadTestPartType;
import com.landelix.internal.api.LoadTestScript;
import com.landelix.internal.api.Region;
import com.landelix.internal.api.Slice;
import com.landelix.internal.api.TestScript;
import com.landelix.internal.api.TestScriptType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubCollector implements CollectorService, HttpHandler {
    public final List<Slice> slices = new CopyOnWriteArrayList<Slice>();
    public final List<Map<String, String>> bulks = new CopyOnWriteArrayList<Map<String, String>>();
    public final List<LoadTestFailure> failures = new CopyOnWriteArrayList<LoadTestFailure>();
    public final List<Boolean> heartbeats = new CopyOnWriteArrayList<Boolean>();
    public final List<String> stoppedAgents = new CopyOnWriteArrayList<String>();
    private final Set<String> seenHashes = new HashSet<String>();
    private final Properties description;
    private final HttpServer server;
    private final HessianHandler hessian = new HessianHandler(this, CollectorService.class);
    private int registered;

    public StubCollector(int port, Properties description) throws IOException {
        this.description = description;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/collector/";
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/bulk")) {
            hessian.handle(exchange);
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        IOUtils.copy(exchange.getRequestBody(), body);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> parts = parseMultipart(body.toByteArray(), contentType.substring(contentType.indexOf("boundary=") + 9));
        bulks.add(parts);
        System.out.println("collector: bulk from " + parts.get("instanceId") + ", " + parts.get("txCount")
                + " transactions, " + parts.get("objCount") + " objects");
        for (String name : new String[]{"bulkTxFile", "bulkStepFile", "bulkObjFile", "bulkNvFile"}) {
            System.out.print(parts.get(name));
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    static Map<String, String> parseMultipart(byte[] body, String boundary) {
        Map<String, String> parts = new HashMap<String, String>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headersEnd < 0 || name < 0 || name > headersEnd) {
                continue;
            }
            String content = part.substring(headersEnd + 4, part.length() - 2);
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return parts;
    }

    public synchronized MachineRequest registerMachine(String instanceId, int users, String agentUrl) {
        int priority = ++registered;
        System.out.println("collector: registerMachine " + instanceId + " with " + users + " users at " + agentUrl);
        final LoadTest loadTest = loadTest(new Date());
        MachineRequest request = new MachineRequest(description.getProperty("collectorId"), loadTest,
                description.getProperty("testBucket"), description.getProperty("scriptBucket"), (priority - 1) * users);
        drive(loopback(agentUrl), loadTest, users, priority);
        return request;
    }

    LoadTest loadTest(Date start) {
        List<LoadTestScript> scripts = new ArrayList<LoadTestScript>();
        long accountId = Long.parseLong(description.getProperty("accountId", "1"));
        for (String script : description.getProperty("scripts").split(",")) {
            String[] idAndPercentage = script.trim().split(":");
            scripts.add(new LoadTestScript(new TestScript(idAndPercentage[0], accountId, idAndPercentage[0] + ".js"),
                    Integer.parseInt(idAndPercentage[1])));
        }
        List<LoadTestPart> parts = new ArrayList<LoadTestPart>();
        int minutes = 0;
        for (String part : description.getProperty("parts").split(",")) {
            String[] fields = part.trim().split(":");
            parts.add(new LoadTestPart(LoadTestPartType.valueOf(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2])));
            minutes += Integer.parseInt(fields[1]);
        }
        return new LoadTest(scripts, parts, TestScriptType.valueOf(description.getProperty("type", "JS_LITE")),
                new Region(description.getProperty("location", "LOCAL")), start, new Date(start.getTime() + minutes * 60000L));
    }

    static String loopback(String agentUrl) {
        try {
            URL url = new URL(agentUrl);
            if (InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
                return agentUrl;
            }
            return new URL(url.getProtocol(), "127.0.0.1", url.getPort(), url.getFile()).toString();
        } catch (IOException e) {
            throw new IllegalArgumentException(agentUrl, e);
        }
    }

    private void drive(final String agentUrl, final LoadTest loadTest, final int users, final int priority) {
        final long tick = Long.parseLong(description.getProperty("tickSeconds", "5")) * 1000;
        final long stopAt = description.containsKey("stopAfterSeconds")
                ? loadTest.getStart().getTime() + Long.parseLong(description.getProperty("stopAfterSeconds")) * 1000
                : loadTest.getEnd().getTime();
        new Thread("Collector driving " + agentUrl) {
            public void run() {
                try {
                    AgentService agent = (AgentService) new BrowserMobHessianProxyFactory(60000L).create(AgentService.class, agentUrl);
                    Thread.sleep(1000);
                    boolean started = false;
                    while (System.currentTimeMillis() < stopAt) {
                        int active = AgentRunner.activeUsersAtTime(loadTest, users, priority, new Date());
                        System.out.println("collector: " + agentUrl + (started ? " setActiveUsers " : " start ") + active);
                        if (started) {
                            agent.setActiveUsers(active);
                        } else {
                            agent.start(active);
                            started = true;
                        }
                        Thread.sleep(Math.min(tick, Math.max(1, stopAt - System.currentTimeMillis())));
                    }
                    System.out.println("collector: " + agentUrl + " stop");
                    agent.stop();
                } catch (Exception e) {
                    System.out.println("collector: lost " + agentUrl + ": " + e);
                }
            }
        }.start();
    }

    public void agentStopped(String instanceId) {
        stoppedAgents.add(instanceId);
        System.out.println("collector: agentStopped " + instanceId);
    }

    public void cleanupHeartbeat(String instanceId, CleanupStatus status) {
        heartbeats.add(status.isDone());
        System.out.println("collector: cleanupHeartbeat " + instanceId + " done=" + status.isDone());
    }

    public void reportSlices(String instanceId, List<Slice> reported, int activeUsers, long throughput) {
        slices.addAll(reported);
        int txs = 0;
        for (Slice slice : reported) {
            txs += slice.getTotalTxsRan();
        }
        System.out.println("collector: reportSlices " + instanceId + ": " + reported.size() + " slices, " + txs
                + " transactions, " + activeUsers + " active users, throughput " + throughput);
    }

    public synchronized Set<String> reportFailures(Map<String, LoadTestFailure> reported) {
        Set<String> unseen = new HashSet<String>();
        for (Map.Entry<String, LoadTestFailure> entry : reported.entrySet()) {
            failures.add(entry.getValue());
            System.out.println("collector: failure " + entry.getKey() + " x" + entry.getValue().getCount() + ": " + entry.getValue().getErrorMessage());
            if (seenHashes.add(entry.getKey())) {
                unseen.add(entry.getKey());
            }
        }
        return unseen;
    }

    public static void main(String[] args) throws IOException {
        Properties description = new Properties();
        FileInputStream in = new FileInputStream(args[1]);
        description.load(in);
        in.close();
        System.out.println("Collector stand-in at " + new StubCollector(Integer.parseInt(args[0]), description).getUrl());
    }
}
