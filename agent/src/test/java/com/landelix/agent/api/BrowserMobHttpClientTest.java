/*
 * Drives the script HTTP client against a loopback server and against an unused port, then
 * inspects the step object it records: URL parts, status, byte count, timing phases, post fields,
 * the request counter, the in-flight latch and the header log.
 */
package com.landelix.agent.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.landelix.core.io.LockingChainingWriter;
import com.landelix.core.util.CountUpDownLatch;
import com.landelix.core.util.IOUtils;
import com.landelix.internal.api.TransactionStep;
import com.landelix.internal.api.TransactionStepObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;

public class BrowserMobHttpClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void postIsRecordedOnTheActiveStepWithItsFields() throws Exception {
        final String[] received = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Keeps the raw request body so its form encoding can be checked after the server
                // stops.
                received[0] = IOUtils.readFully(exchange.getRequestBody());
                exchange.sendResponseHeaders(200, 5);
                exchange.getResponseBody().write("saved".getBytes());
                exchange.close();
            }
        });
        server.start();
        NativeObject params;
        Context cx = Context.enter();
        try {
            // post takes script objects, so the fields are built by evaluating a JavaScript
            // literal with Rhino; the exit in finally pairs with the enter on this thread.
            params = (NativeObject) cx.evaluateString(cx.initStandardObjects(), "({name: 'a b', other: ['x', 'y']})", "params", 1, null);
        } finally {
            Context.exit();
        }
        File headers = folder.newFile();
        CountUpDownLatch latch = new CountUpDownLatch();
        MonitoringUnitCounter counter = new MonitoringUnitCounter();
        LockingChainingWriter headerWriter = new LockingChainingWriter(headers);
        BrowserMobHttpClient client = new BrowserMobHttpClient(headerWriter, latch, new GlobalTestContext(null));
        client.setMonitoringUnitCounter(counter);
        TransactionStep step = new TransactionStep(new Date(), "Save");
        client.setActiveStep(step);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/forms/save?x=1";
        try {
            assertEquals("saved", client.post(url, null, 200, params).getContent());
        } finally {
            client.shutdown();
            server.stop(0);
        }

        // A space becomes +, and an array value repeats its key once for each element.
        assertEquals("name=a+b&other=x&other=y", received[0]);
        TransactionStepObject obj = (TransactionStepObject) step.getObjects().get(0);
        assertEquals("POST", obj.getMethod());
        assertEquals(url, obj.getUrl());
        assertEquals("http", obj.getProtocol());
        assertEquals("127.0.0.1", obj.getHost());
        assertEquals("127.0.0.1", obj.getDomain());
        // The recorded URL keeps the query x=1, but the path leaves it out.
        assertEquals("/forms/save", obj.getPath());
        assertEquals("127.0.0.1", obj.getResolvedIpAddress());
        assertEquals(32, obj.getPartialUrlMd5().length());
        assertEquals(200, obj.getStatusCode());
        // 5 is the length of the body saved; objectNum is 1 because this is the first object on
        // the step.
        assertEquals(5, obj.getBytes());
        assertEquals(1, obj.getObjectNum());
        assertNotNull(obj.getEnd());
        assertEquals(obj.getEnd().getTime() - obj.getStart().getTime(), obj.getTimeActive());
        // The six phases need not add up to the whole active time, but together they must not
        // exceed it.
        assertTrue(obj.getBlockedTime() + obj.getDnsLookupTime() + obj.getConnectTime() + obj.getSendTime()
                + obj.getTimeToFirstByte() + obj.getReceiveTime() <= obj.getTimeActive());
        assertArrayEquals(new String[]{"x", "y"}, obj.getPostParams().get("other"));
        assertEquals(1, counter.getRequests());
        // With a zero timeout, await returns true only if the count is already zero, so the client
        // must have counted down every request it counted up.
        assertTrue(latch.await(0, TimeUnit.SECONDS));
        // Closed before the file is read so the written headers are complete.
        headerWriter.closeSafely();
        String written = IOUtils.readFully(new FileInputStream(headers));
        // The request line keeps the query string, and the response status line comes after it.
        assertTrue(written, written.startsWith("POST /forms/save?x=1 HTTP/1.1\n") && written.contains("\nHTTP/1.1 200 OK\n"));
    }

    @Test
    public void unreachableHostFailsTheRequestAndEndsTheObject() throws Exception {
        BrowserMobHttpClient client = new BrowserMobHttpClient(null, new CountUpDownLatch(), new GlobalTestContext(null));
        TransactionStep step = new TransactionStep(new Date(), "Down");
        client.setActiveStep(step);
        // Binding port 0 and closing it again yields a loopback port with nothing listening, so
        // the connection fails.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        try {
            client.get("http://127.0.0.1:" + port + "/");
            // An AssertionError is not a BrowserMobScriptException, so it escapes the catch and
            // fails the test when get does not throw.
            throw new AssertionError("expected a failure");
        } catch (BrowserMobScriptException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not GET http://127.0.0.1:" + port + "/: "));
        }
        TransactionStepObject obj = (TransactionStepObject) step.getObjects().get(0);
        // No response arrived, so the status stays 0; the object is still ended and carries the
        // error text.
        assertEquals(0, obj.getStatusCode());
        assertNotNull(obj.getErrorMessage());
        assertNotNull(obj.getEnd());
    }
}
