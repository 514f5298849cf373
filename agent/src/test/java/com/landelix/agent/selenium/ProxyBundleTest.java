/*
 * Runs a local HTTP site that records the incoming accountId header and answers 201 with a
 * four-byte body. The test then sends a request through the proxy of selenium bundle 7 and checks
 * three things. The site's response must pass through unchanged. The proxy must add the extra
 * header. The HTTP client attached to the proxy handler must record the request as an object on
 * the active step. The client is attached and the step set before the request, and the client is
 * detached and shut down afterwards.
 */
package com.landelix.agent.selenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landelix.agent.api.BrowserMobHttpClient;
import com.landelix.agent.api.GlobalTestContext;
import com.landelix.core.util.CountUpDownLatch;
import com.landelix.core.util.IOUtils;
import com.landelix.internal.api.TransactionStep;
import com.landelix.internal.api.TransactionStepObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProxyBundleTest {

    @Test
    public void browserTrafficThroughTheBundleIsRecordedWithTheExtraHeader() throws Exception {
        // A one-element array lets the anonymous handler, which runs on the server's thread, hand
        // the header value back to the test method.
        final String[] accountHeader = new String[1];
        // Port 0 makes the system choose a free port, read back below through
        // getAddress().getPort().
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                accountHeader[0] = exchange.getRequestHeaders().getFirst("accountId");
                exchange.getResponseHeaders().add("X-Site", "yes");
                exchange.sendResponseHeaders(201, 4);
                exchange.getResponseBody().write("page".getBytes());
                exchange.close();
            }
        });
        site.start();
        SeleniumServerBundle bundle = SeleniumServerFactory.getBundle(7);
        // Counts the proxy's requests in progress; the await below only succeeds once it is back
        // to zero.
        CountUpDownLatch inFlight = new CountUpDownLatch();
        BrowserMobHttpClient client = new BrowserMobHttpClient(null, inFlight, new GlobalTestContext(null));
        // Prepares the client for browser traffic before it is attached to the proxy handler.
        client.prepareForBrowser();
        TransactionStep step = new TransactionStep(new Date(), "Browse");
        // Objects the client records are added to this step, which the assertions read after the
        // site is stopped.
        client.setActiveStep(step);
        bundle.getProxyHandler().setHttpClient(client);
        // Every request the proxy forwards should carry accountId: 42, which the site handler
        // captures.
        bundle.getProxyHandler().setExtraHeaders(Collections.singletonMap("accountId", "42"));
        String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/page";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 4452)));
            assertEquals(201, connection.getResponseCode());
            assertEquals("yes", connection.getHeaderField("X-Site"));
            assertEquals("page", IOUtils.readFully(connection.getInputStream()));
            // the browser may have the body before the proxy's request has ended
            assertTrue(inFlight.await(5, TimeUnit.SECONDS));
        } finally {
            // Detaches the client from the proxy handler before shutting it down, then stops the
            // site with no delay.
            bundle.getProxyHandler().setHttpClient(null);
            client.shutdown();
            site.stop(0);
        }

        assertEquals("42", accountHeader[0]);
        TransactionStepObject obj = (TransactionStepObject) step.getObjects().get(0);
        assertEquals(url, obj.getUrl());
        assertEquals(201, obj.getStatusCode());
        // Four bytes is the length of the "page" body the site wrote.
        assertEquals(4, obj.getBytes());
    }
}
