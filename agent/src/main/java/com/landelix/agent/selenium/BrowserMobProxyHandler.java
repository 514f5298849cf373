/*
 * handle() rebuilds a browser request as an Apache HttpClient method: the URL passes through the
 * rewrite rules and then the host remappings, the browser's headers are copied without the
 * hop-by-hop ones, and the extra headers and Basic credentials are added. The client then streams
 * the body back while ResponseCopier fills in the status and headers. Setters can change the
 * rules, headers and client while proxy threads serve requests, so that state is volatile,
 * concurrent or locked. setJettyServer must be called before the buffer methods and cleanup().
 */
package com.landelix.agent.selenium;

import com.landelix.agent.api.BrowserMobHttpClient;
import com.landelix.agent.api.BrowserMobScriptException;
import com.landelix.agent.api.RequestCallback;
import com.landelix.core.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.openqa.jetty.http.HttpException;
import org.openqa.jetty.http.HttpListener;
import org.openqa.jetty.http.HttpRequest;
import org.openqa.jetty.http.HttpResponse;
import org.openqa.jetty.http.SocketListener;
import org.openqa.jetty.jetty.Server;
import org.openqa.selenium.server.ProxyHandler;

/**
 * The proxy of the agent's Selenium servers. While a user's HTTP client is set, each request the
 * browser makes is carried by that client, so it is recorded on the user's active step like the
 * script's own requests; without a client, and for Selenium's own pages, Selenium proxies as usual.
 */
public class BrowserMobProxyHandler extends ProxyHandler {
    private static final Log LOG = new Log();

    /**
     * The listeners' buffer and header reserve at a multiplier of 1.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int BUFFER_RESERVE = 1024;

    /**
     * Headers that belong to one connection and are not passed on.
     */
    private static final Set<String> HOP_BY_HOP = new HashSet<String>(Arrays.asList("connection", "keep-alive",
            "proxy-connection", "proxy-authorization", "proxy-authenticate", "te", "trailer", "transfer-encoding",
            "upgrade", "host", "content-length"));

    /**
     * Set only through setJettyServer; adjustListenerBuffers, resetListenerBuffers and cleanup all
     * dereference it.
     */
    private Server jettyServer;
    private volatile BrowserMobHttpClient httpClient;
    /**
     * Replaced whole by setExtraHeaders; being volatile lets each request see the latest map.
     */
    private volatile Map<String, String> extraHeaders = new LinkedHashMap<String, String>();
    private final Map<String, String> rewriteRules = new LinkedHashMap<String, String>();
    /**
     * Concurrent maps, because setters write them while request threads read them.
     */
    private final Map<String, String> hostRemappings = new ConcurrentHashMap<String, String>();
    private final Map<String, String> basicAuthorizations = new ConcurrentHashMap<String, String>();

    public BrowserMobProxyHandler() {
        super(true, "", "", false, false);
    }

    @Override
    public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response) throws HttpException, IOException {
        // The volatile field is read once, so a concurrent setHttpClient cannot switch clients
        // partway through one request.
        BrowserMobHttpClient client = httpClient;
        String url = request.getURI().toString();
        // CONNECT tunnels, URIs not starting with "http" and Selenium's own /selenium-server/
        // pages always take Selenium's path, as does everything while no client is set.
        if (client == null || "CONNECT".equalsIgnoreCase(request.getMethod()) || !url.startsWith("http") || url.contains("/selenium-server/")) {
            super.handle(pathInContext, pathParams, request, response);
            return;
        }
        // Marked handled first, so Jetty does not pass the request on to another handler even if
        // the steps below throw.
        request.setHandled(true);
        // A rewrite that yields an unparsable URL throws MalformedURLException, an IOException,
        // out of handle.
        URL target = new URL(rewrite(url));
        // The method targets the remapped host, while target keeps the requested host for the Host
        // header and the credential lookup.
        HttpRequestBase method = newMethod(request.getMethod(), remap(target));
        for (Enumeration<?> names = request.getFieldNames(); names.hasMoreElements(); ) {
            String name = names.nextElement().toString();
            // Names are compared in lower case because header names are case-insensitive; Host and
            // Content-Length are dropped too, since Host is set below for remapped hosts and the
            // entity supplies the length.
            if (!HOP_BY_HOP.contains(name.toLowerCase())) {
                for (Enumeration<?> values = request.getFieldValues(name); values.hasMoreElements(); ) {
                    method.addHeader(name, values.nextElement().toString());
                }
            }
        }
        if (hostRemappings.containsKey(target.getHost())) {
            method.setHeader("Host", target.getPort() < 0 ? target.getHost() : target.getHost() + ":" + target.getPort());
        }
        // setHeader replaces any copied browser header of the same name, so extra headers override
        // the browser's.
        for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
            method.setHeader(header.getKey(), header.getValue());
        }
        String authorization = authorizationFor(target.getHost());
        // Credentials the browser already sent take precedence over the configured ones.
        if (authorization != null && !method.containsHeader("Authorization")) {
            method.setHeader("Authorization", authorization);
        }
        // Of newMethod's results, only POST and PUT carry a body; it is streamed from the browser
        // with its declared length, and InputStreamEntity treats -1 as an unknown length.
        if (method instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) method).setEntity(new InputStreamEntity(request.getInputStream(), request.getContentLength()));
        }
        try {
            client.execute(method, new ResponseCopier(response), response.getOutputStream());
        } catch (BrowserMobScriptException e) {
            LOG.info("Could not carry %s: %s", url, e.getMessage());
            // Once bytes have reached the browser the status can no longer change, so a 502 is
            // sent only while the response is uncommitted.
            if (!response.isCommitted()) {
                response.sendError(HttpResponse.__502_Bad_Gateway, e.getMessage());
            }
        }
    }

    /**
     * The name is matched case-sensitively; any other method, such as PATCH or TRACE, is refused
     * with 405.
     */
    private static HttpRequestBase newMethod(String name, String url) throws HttpException {
        if ("GET".equals(name)) {
            return new HttpGet(url);
        } else if ("POST".equals(name)) {
            return new HttpPost(url);
        } else if ("HEAD".equals(name)) {
            return new HttpHead(url);
        } else if ("PUT".equals(name)) {
            return new HttpPut(url);
        } else if ("DELETE".equals(name)) {
            return new HttpDelete(url);
        } else if ("OPTIONS".equals(name)) {
            return new HttpOptions(url);
        }
        throw new HttpException(HttpResponse.__405_Method_Not_Allowed, name);
    }

    /**
     * Copies the response's status and headers to the browser's response.
     */
    private static class ResponseCopier implements RequestCallback {
        private final HttpResponse response;

        ResponseCopier(HttpResponse response) {
            this.response = response;
        }

        public void handleStatusLine(StatusLine statusLine) {
            response.setStatus(statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }

        public void handleHeaders(Header[] headers) {
            for (Header header : headers) {
                reportHeader(header);
            }
        }

        public boolean reportHeader(Header header) {
            // Content-Length is the one hop-by-hop header passed back, so the browser learns the
            // body's length; dropped headers return false.
            if (HOP_BY_HOP.contains(header.getName().toLowerCase()) && !"content-length".equalsIgnoreCase(header.getName())) {
                return false;
            }
            response.addField(header.getName(), header.getValue());
            return true;
        }

        public void reportError(Exception e) {
            LOG.fine("Request failed: %s", e.getMessage());
        }
    }

    private String rewrite(String url) {
        // The lock guards the LinkedHashMap against rewriteUrl adding rules during iteration. Each
        // key is a regular expression applied to the previous rule's output, so with rules a→b and
        // then b→c, a URL containing "a" ends up with "c".
        synchronized (rewriteRules) {
            for (Map.Entry<String, String> rule : rewriteRules.entrySet()) {
                url = url.replaceAll(rule.getKey(), rule.getValue());
            }
        }
        return url;
    }

    private String remap(URL url) throws MalformedURLException {
        String host = hostRemappings.get(url.getHost());
        // A port of -1 keeps the default port; getFile keeps the path and query but not any
        // fragment.
        return host == null ? url.toString() : new URL(url.getProtocol(), host, url.getPort(), url.getFile()).toString();
    }

    private String authorizationFor(String host) {
        for (Map.Entry<String, String> entry : basicAuthorizations.entrySet()) {
            if (host.equals(entry.getKey()) || host.endsWith("." + entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public void setJettyServer(Server jettyServer) {
        this.jettyServer = jettyServer;
    }

    /**
     * Restores the 16 KiB buffer and 1 KiB reserve.
     */
    public void adjustListenerBuffers() {
        adjustListenerBuffers(1);
    }

    /**
     * Sizes the server's listener buffers and their header reserve to the multiplier, for sites
     * whose headers outgrow them.
     */
    public void adjustListenerBuffers(int headerBufferMultiplier) {
        // For example, a multiplier of 4 gives 64 KiB buffers with a 4 KiB reserve; listeners that
        // are not SocketListeners are left alone.
        for (HttpListener listener : jettyServer.getListeners()) {
            if (listener instanceof SocketListener) {
                ((SocketListener) listener).setBufferSize(BUFFER_SIZE * headerBufferMultiplier);
                ((SocketListener) listener).setBufferReserve(BUFFER_RESERVE * headerBufferMultiplier);
            }
        }
    }

    /**
     * Identical to adjustListenerBuffers().
     */
    public void resetListenerBuffers() {
        adjustListenerBuffers(1);
    }

    public void setHttpClient(BrowserMobHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Restarts the SSL relays, which drops the SSL sessions the last browser held.
     */
    public void cleanup() {
        // Each relay is stopped and restarted in turn; a failure is logged and the loop moves on
        // to the next relay.
        for (HttpListener listener : jettyServer.getListeners()) {
            if (listener instanceof ProxyHandler.SslRelay) {
                try {
                    listener.stop();
                    listener.start();
                } catch (Exception e) {
                    LOG.warn("Could not restart %s", e, listener);
                }
            }
        }
    }

    /**
     * The caller's map is kept by reference, and each request iterates whatever map is current.
     */
    public void setExtraHeaders(Map<String, String> extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    /**
     * Requested URLs are rewritten by the regular expression, in the order the rules were given.
     */
    public void rewriteUrl(String match, String replace) {
        // Re-adding an existing match replaces its replacement but keeps the rule's original place
        // in the order.
        synchronized (rewriteRules) {
            rewriteRules.put(match, replace);
        }
    }

    /**
     * Requests for the source host go to the target host, with the source kept as Host header.
     */
    public void remapHost(String source, String target) {
        // A later call for the same source replaces its target.
        hostRemappings.put(source, target);
    }

    /**
     * Requests to the domain and its subdomains carry these credentials.
     */
    public void autoBasicAuthorization(String domain, String username, String password) {
        // The username and password are joined with a colon and Base64-encoded from UTF-8, so user
        // "a" with password "b" gives "Basic YTpi"; giving a domain again replaces its
        // credentials.
        basicAuthorizations.put(domain, "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }
}
