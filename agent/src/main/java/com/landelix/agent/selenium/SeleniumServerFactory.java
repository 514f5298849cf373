/*
 * Builds, starts and caches one Selenium server per display number, with its proxy and
 * driver-command handlers replaced by BrowserMobProxyHandler and BrowserMobDriverHandler.
 * getBundle is synchronized, so concurrent callers for the same display share one bundle. The
 * first call for a display creates the server, swaps the handlers in the embedded Jetty contexts
 * before starting it, and then strips Selenium's session log handlers from the root logger.
 */
package com.landelix.agent.selenium;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.openqa.jetty.http.HttpContext;
import org.openqa.jetty.http.HttpHandler;
import org.openqa.jetty.jetty.Server;
import org.openqa.selenium.server.ProxyHandler;
import org.openqa.selenium.server.RemoteControlConfiguration;
import org.openqa.selenium.server.SeleniumDriverResourceHandler;
import org.openqa.selenium.server.SeleniumServer;
import org.openqa.selenium.server.log.PerSessionLogHandler;
import org.openqa.selenium.server.log.ShortTermMemoryHandler;

public class SeleniumServerFactory {
    /**
     * Cache keyed by display number; only the synchronized getBundle reads or writes it.
     */
    private static final Map<Integer, SeleniumServerBundle> bundles = new HashMap<Integer, SeleniumServerBundle>();

    @SuppressWarnings({"RawUseOfParameterizedType"})
    public static synchronized SeleniumServerBundle getBundle(int display) {
        SeleniumServerBundle bundle = bundles.get(display);
        if (bundle == null) {
            try {
                // Each display gets its own port offset from 4445: display 0 listens on 4445,
                // display 3 on 4448.
                int seleniumPort = 4445 + display;
                // Created before the server and declared final so the anonymous subclass's
                // makeProxyHandler can return this same instance.
                final BrowserMobProxyHandler proxyHandler = new BrowserMobProxyHandler();

                RemoteControlConfiguration config = new RemoteControlConfiguration();
                config.setPort(seleniumPort);
                config.setTrustAllSSLCertificates(false);
                config.setAvoidProxy(false);
                config.setTimeoutInSeconds(135);
                
                SeleniumServer seleniumServer = new SeleniumServer(config) {
                    // this override lets us substitute our own proxy handler
                    @Override
                    protected ProxyHandler makeProxyHandler(RemoteControlConfiguration configuration) {
                        return proxyHandler;
                    }
                };

                BrowserMobDriverHandler driverHandler = new BrowserMobDriverHandler(seleniumServer);

                Server jettyServer = seleniumServer.getServer();

                HttpContext root = jettyServer.getContext("/");
                // Drops any ProxyHandler already in the root context so the one added after setup
                // is the only proxy there.
                for (HttpHandler handler : root.getHandlers()) {
                    if (handler instanceof ProxyHandler) {
                        root.removeHandler(handler);
                    }
                }

                HttpContext ssCtx = jettyServer.getContext("/selenium-server/");
                // The stock driver resource handler is swapped for driverHandler, which wraps the
                // same server.
                for (HttpHandler handler : ssCtx.getHandlers()) {
                    if (handler instanceof SeleniumDriverResourceHandler) {
                        ssCtx.removeHandler(handler);
                    }
                }
                ssCtx.addHandler(driverHandler);

                // The Jetty server must be set before the listener buffers are adjusted, and all
                // of this precedes start.
                proxyHandler.setJettyServer(jettyServer);
                proxyHandler.adjustListenerBuffers();

                root.addHandler(proxyHandler);
                seleniumServer.start();


                boolean firebug = false;
                bundle = new SeleniumServerBundle(seleniumServer, proxyHandler, driverHandler, seleniumPort, display, firebug);
                cleanUpLogging();
                bundles.put(display, bundle);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return bundle;
    }

    private static void cleanUpLogging() {
        // remove Selenium's per-session and short-term memory handlers from the root logger
        Logger logger = Logger.getLogger("");
        Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers) {
            if (handler instanceof PerSessionLogHandler || handler instanceof ShortTermMemoryHandler) {
                logger.removeHandler(handler);
            }
        }
    }
}
