/*
 * Makes Hessian client proxies whose HTTP connections use one timeout, in milliseconds, for both
 * connecting and reading.
 */
package com.landelix.core.hessian;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import com.caucho.hessian.client.HessianProxyFactory;

/**
 * A Hessian proxy factory whose connections give up after the timeout, connecting and reading.
 */
public class BrowserMobHessianProxyFactory extends HessianProxyFactory {
    private final long timeoutMs;

    public BrowserMobHessianProxyFactory(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        // The timeout is also handed to the parent factory's own read-timeout setting.
        setReadTimeout(timeoutMs);
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = super.openConnection(url);
        // The int cast alters values above Integer.MAX_VALUE, and a negative result makes these
        // setters throw IllegalArgumentException; zero means waiting without limit.
        connection.setConnectTimeout((int) timeoutMs);
        connection.setReadTimeout((int) timeoutMs);
        return connection;
    }
}
