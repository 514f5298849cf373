package com.landelix.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landelix.agent.Agent;
import com.landelix.agent.AgentServiceImpl;
import com.landelix.agent.guice.AgentModule;
import com.landelix.collector.api.MachineRequest;
import com.landelix.core.util.ThreadUtils;
import com.landelix.internal.api.Slice;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.google.inject.Guice;
import com.google.inject.Stage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An agent wired as MockAgent wires it, against the stand-ins: register, run users, report, stop
 * and clean up.
 */
public class AgentLifeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void agentRegistersRunsReportsStopsAndCleansUp() throws Exception {
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 404 : 200, 2);
                exchange.getResponseBody().write("ok".getBytes());
                exchange.close();
            }
        });
        site.start();
        String base = "http://127.0.0.1:" + site.getAddress().getPort();
        File root = folder.newFolder();
        File script = new File(root, "tests/tests/c9/scripts/life.txt");
        script.getParentFile().mkdirs();
        new File(root, "scripts").mkdirs();
        Files.write(script.toPath(), ("var c = browserMob.openHttpClient();\n"
                + "browserMob.beginStep('Home');\n"
                + "c.get('" + base + "/', 200);\n"
                + "browserMob.beginStep('Gone');\n"
                + "c.get('" + base + "/gone', 200);\n").getBytes(StandardCharsets.UTF_8));
        StubS3 s3 = new StubS3(0, root);
        StubS3Settings.use(s3);
        StubCloudService cloud = new StubCloudService(0);
        Properties description = new Properties();
        description.load(new java.io.StringReader("collectorId=c9\ntestBucket=tests\nscriptBucket=scripts\ntype=JS_LITE\n"
                + "accountId=7\nscripts=life:100\nparts=FLAT:1:1\ntickSeconds=1\nstopAfterSeconds=12\n"));
        final StubCollector collector = new StubCollector(0, description);
        try {
            Agent agent = Guice.createInjector(Stage.DEVELOPMENT, new AgentModule("i-life", "m1.small", 1,
                    collector.getUrl(), cloud.getUrl(), freePort(), "127.0.0.1")).getInstance(Agent.class);
            agent.start();
            assertTrue("cleanup was not done in time", ThreadUtils.waitFor(new ThreadUtils.WaitCondition() {
                public boolean checkCondition(long elapsedTimeInMs) {
                    return collector.heartbeats.contains(true);
                }
            }, TimeUnit.SECONDS, 90));
        } finally {
            collector.stop();
            cloud.stop();
            s3.stop();
            site.stop(0);
        }

        assertTrue(cloud.calls.toString(), cloud.calls.contains("agentCheckIn c9 i-life m1.small"));
        int txs = 0;
        for (Slice slice : collector.slices) {
            txs += slice.getTotalTxsRan();
        }
        assertTrue(txs > 0);
        boolean rows = false;
        for (Map<String, String> bulk : collector.bulks) {
            rows |= bulk.get("bulkTxFile").contains("Expected status code 200 but got 404 for " + base + "/gone\t\\N\ti-life\t")
                    && bulk.get("bulkObjFile").contains("\t200\t") && bulk.get("bulkStepFile").contains("\tHome\t");
        }
        assertTrue(collector.bulks.toString(), rows);
        assertEquals("i-life", collector.stoppedAgents.get(0));
        assertTrue(new File(root, "tests/tests/c9/i-life/agent.log.gz").isFile());
        assertTrue(new File(root, "tests/tests/c9/artifacts/0-1/headers.txt").isFile());
        assertOwnerOnly(new File(root, ".acl/tests/tests/c9/i-life/agent.log.gz"));
        assertOwnerOnly(new File(root, ".acl/tests/tests/c9/artifacts/0-1/headers.txt"));
    }

    private static void assertOwnerOnly(File acl) throws IOException {
        String xml = new String(Files.readAllBytes(acl.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<ID>stub-owner</ID></Grantee><Permission>FULL_CONTROL</Permission>"));
        assertFalse(xml, xml.contains("AllUsers"));
    }

    @Test
    public void agentOfAStoppedTestReleasesItselfAtTheFailsafe() throws Exception {
        StubCloudService cloud = new StubCloudService(0);
        Properties description = new Properties();
        description.setProperty("collectorId", "c9");
        StubCollector collector = new StubCollector(0, description) {
            public MachineRequest registerMachine(String instanceId, int users, String agentUrl) {
                return null;
            }
        };
        try {
            Agent agent = Guice.createInjector(Stage.DEVELOPMENT, new AgentModule("i-early", "m1.small", 1,
                    collector.getUrl(), cloud.getUrl(), freePort(), "127.0.0.1")).getInstance(Agent.class);
            agent.start();
            agent.shutdown();
            // the failsafe task that register() scheduled eleven minutes ahead, run now
            Field service = Agent.class.getDeclaredField("service");
            service.setAccessible(true);
            Constructor<?> failsafe = Class.forName(AgentServiceImpl.class.getName() + "$TerminatorRunnable")
                    .getDeclaredConstructor(AgentServiceImpl.class);
            failsafe.setAccessible(true);
            ((Runnable) failsafe.newInstance(service.get(agent))).run();
        } finally {
            collector.stop();
            cloud.stop();
        }
        assertEquals("[releaseAgentMachines null [i-early]]", cloud.calls.toString());
    }

    static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
