package com.landelix.agent.selenium;

import com.landelix.agent.api.BrowserMobHttpClient;

import java.util.Map;

import org.openqa.jetty.jetty.Server;
import org.openqa.selenium.server.ProxyHandler;

/**
 * The proxy of the agent's Selenium servers.
 */
public class BrowserMobProxyHandler extends ProxyHandler {
    private Server jettyServer;
    private BrowserMobHttpClient httpClient;
    private Map<String, String> extraHeaders;

    public BrowserMobProxyHandler() {
        super(true, "", "", false, false);
    }

    public void setJettyServer(Server jettyServer) {
        this.jettyServer = jettyServer;
    }

    public void adjustListenerBuffers() {
    }

    public void adjustListenerBuffers(int headerBufferMultiplier) {
    }

    public void resetListenerBuffers() {
    }

    public void setHttpClient(BrowserMobHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void cleanup() {
    }

    public void setExtraHeaders(Map<String, String> extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    public void rewriteUrl(String match, String replace) {
    }

    public void remapHost(String source, String target) {
    }

    public void autoBasicAuthorization(String domain, String username, String password) {
    }
}
