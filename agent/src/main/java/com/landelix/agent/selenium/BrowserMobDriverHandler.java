package com.landelix.agent.selenium;

import org.openqa.selenium.server.SeleniumDriverResourceHandler;
import org.openqa.selenium.server.SeleniumServer;

/**
 * The driver resource handler of the agent's Selenium servers, in place of Selenium's own.
 */
public class BrowserMobDriverHandler extends SeleniumDriverResourceHandler {
    /**
     * Only passes the server to Selenium's handler and adds no behaviour of its own.
     */
    public BrowserMobDriverHandler(SeleniumServer server) {
        super(server);
    }
}
