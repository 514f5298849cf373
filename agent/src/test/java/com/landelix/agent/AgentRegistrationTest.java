/*
 * Checks that an agent whose registration keeps failing stops after its retries and mails an
 * alert. A loopback HTTP server plays the collector and counts requests, and an in-process
 * GreenMail SMTP server receives the mail the agent sends through the smtp.* settings.
 */
package com.landelix.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.landelix.agent.config.AgentSettings;
import com.landelix.agent.guice.AgentModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.google.inject.Guice;
import com.google.inject.Stage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class AgentRegistrationTest {

    @Test
    public void registrationGivesUpAfterItsRetriesAndSendsTheAlert() throws Exception {
        final AtomicInteger attempts = new AtomicInteger();
        HttpServer collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        collector.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                attempts.incrementAndGet();
                // Every request gets a 200 with a three-byte body, and the assertions below expect
                // the agent to count this reply as a failed registration.
                exchange.sendResponseHeaders(200, 3);
                exchange.getResponseBody().write("???".getBytes());
                exchange.close();
            }
        });
        collector.start();
        GreenMail mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
        mail.start();
        // Set before the agent is created so that it sends its mail to this SMTP server.
        AgentSettings.CONFIG.put("smtp.host", "127.0.0.1");
        AgentSettings.CONFIG.put("smtp.port", String.valueOf(mail.getSmtp().getPort()));
        String url = "http://127.0.0.1:" + collector.getAddress().getPort() + "/";
        Agent agent = Guice.createInjector(Stage.DEVELOPMENT, new AgentModule("i-lost", "m1.small", 2, url, url, freePort(), "127.0.0.1"))
                .getInstance(Agent.class);
        try {
            agent.start();
            // Checked as soon as start returns, so start must block until all 4 attempts are done.
            assertEquals(4, attempts.get());
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage[] sent = mail.getReceivedMessages();
            assertEquals(1, sent.length);
            // The subject ends with the instance id given to AgentModule.
            assertEquals("Load test agent unable to register: i-lost", sent[0].getSubject());
        } finally {
            agent.shutdown();
            collector.stop(0);
            mail.stop();
        }
    }

    private static int freePort() throws IOException {
        // Port 0 asks the OS for any free port; the number is read and the socket released so the
        // server can bind that port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
