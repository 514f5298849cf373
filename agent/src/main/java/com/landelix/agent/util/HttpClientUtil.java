package com.landelix.agent.util;

import com.landelix.core.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionRequest;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Static Utility Methods to help when using Apache HTTP Client
 * along with other helper methods for streamlining handling
 * of Responses, etc.
 */
public class HttpClientUtil {

    private static final Log LOG = new Log();
    /**
     * User-Agent Header
     */
    public static final String HEADER_USER_AGENT = "User-Agent";
    /**
     * Accept Header
     */
    public static final String HEADER_ACCEPT = "Accept";
    /**
     * Content-Type Header
     */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Location Header
     */
    public static final String HEADER_LOCATION = "Location";
    /**
     * Referer Header
     */
    public static final String HEADER_REFERER = "Referer";
    /**
     * Cookie Header
     */
    public static final String HEADER_COOKIE = "Cookie";
    /**
     * Set-Cookie Header
     */
    public static final String HEADER_SET_COOKIE = "Set-Cookie";
    /**
     * Connection Header
     */
    public static final String HEADER_CONNECTION = "Connection";
    /**
     * You will need to identify yourself to many sites (login, etc).
     * this will be the value inserted with Header Name HEADER_USER_AGENT.
     */
    public static final String MOZILLA_FIREFOX_USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3";
    /**
     * Default for Accept Header.
     */
    public static final String ACCEPT_HTML_XHTML_XML = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";
    /**
     * Default for ContentType Header
     */
    public static final String CONTENT_TYPE_URL_ENCODED = "application/x-www-form-urlencoded";
    /**
     * Default for Connection Header for when attempting to keep connection open
     */
    public static final String CONNECTION_KEEP_ALIVE = "Keep-Alive";
    /**
     * When using the {@link ThreadSafeClientConnManager}, create
     * the instance and pass it into DefaultHttpClient().
     */
    private static final boolean USE_MULTI_THREADED_CONNECTION_MANAGER = true;
    /**
     * Default maximum number of total connections for a new HttpClient.
     */
    private static final int DEFAULT_MAX_TOTAL_CONNECTIONS = 200;
    /**
     * Default maximum number of connections per {@link HttpRoute} for a new HttpClient.
     */
    private static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 20;
    /**
     * Higher per-route limit used only for the localhost:80 route in newThreadSafeHttpClient.
     */
    private static final int DEFAULT_MAX_CONN_PER_LOCALHOST_ROUTE = 50;

    /**
     * no public constructor
     */
    private HttpClientUtil() {
    }

    /**
     * Closes the entire HttpResponse, if qualified
     *
     * @param response the response we'd like to get rid of.
     */
    public static void closeResponse(HttpResponse response) {
        // Null responses are ignored. Closing the entity stream lets the connection manager reuse
        // the connection; failures are swallowed.
        if (response != null) {
            try {
                if ((response.getEntity() != null) && (response.getEntity().getContent() != null)) {
                    response.getEntity().getContent().close();
                }
            } catch (Exception ignore) {
                // no-op
            }
            // Only clears the local parameter; the caller's reference is unaffected.
            response = null;
        }
    }

    /**
     * Closes expired and idle connections of the client's connection manager
     * and releases a connection obtained from it.
     *
     * @param httpClient the client for which we'd like to terminate its
     *                   inner connection manager.
     */
    public static void closeConnection(HttpClient httpClient) {
        // Checked only when assertions are enabled; otherwise a null client throws inside the try
        // and is logged at debug level only.
        assert (httpClient != null);
        ClientConnectionManager ccm = null;
        try {
            ccm = httpClient.getConnectionManager();
            if (ccm != null) {
                ccm.closeExpiredConnections();
                // A zero idle time closes every idle connection, not only old ones.
                ccm.closeIdleConnections(0, TimeUnit.MILLISECONDS);
                // The host is spelled "locahost" here, while the client builder uses "localhost",
                // so this route differs from the one given the larger limit.
                HttpRoute route = new HttpRoute(new HttpHost("locahost", 80));
                ClientConnectionRequest req = ccm.requestConnection(route, null);
                if (req != null) {
                    // The request is aborted before getConnection with a zero wait, so usually no
                    // connection is returned and the release below does nothing.
                    req.abortRequest();
                    ManagedClientConnection conn = req.getConnection(0, TimeUnit.MILLISECONDS);
                    if (conn != null) {
                        conn.releaseConnection();
                    }
                }
            }
        } catch (java.lang.IllegalStateException ise) {
            // a connection still allocated by a SingleClientConnManager is not worth a warning
            if (!ise.getMessage().contains("Invalid use of SingleClientConnManager: connection still allocated")) {
                LOG.warn(HttpClientUtil.class.getSimpleName() + " closeConnection() IllegalStateException: ", ise);
            }
        } catch (Throwable t) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(HttpClientUtil.class.getSimpleName() + " closeConnection() EXCEPTION: ", t);
            }
        } finally {
            httpClient = null;
        }
    }

    /**
     * Wraps the client.execute() code in a try/catch
     * for safety. Returns null, if the URL is null, cannot be
     * opened, and/or an Exception is thrown. If the response
     * is not null, make sure that you handle closing the
     * {@link org.apache.http.HttpEntity} instance. You can do
     * this by calling {@link HttpClientUtil#closeResponse(org.apache.http.HttpResponse)}
     *
     * @param client our HttpClient Instance
     * @param url    the URL from which we'd like to get a Response Object
     * @return null, if we cannot execute, if the URL is null, or an Exception is Thrown
     */
    public static HttpResponse getResponse(HttpClient client, String url) {
        HttpResponse response = null;
        // The assertion runs only when assertions are enabled; otherwise a null URL fails in the
        // HttpGet constructor and null is returned.
        assert (url != null);
        HttpGet httpGet = null;
        try {
            httpGet = new HttpGet(url);
            // Any failure, including I/O errors, yields null and is logged at debug only. A
            // non-null response must be closed by the caller.
            response = client.execute(httpGet);
            httpGet = null;
        } catch (Exception ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(HttpClientUtil.class.getSimpleName() + " getResponse() [" + (url != null ? url : "") + "] Exception: ", ex);
            }
        } finally {
            httpGet = null;
        }
        return response;
    }

    /**
     * Sets the params on the ThreadSafe Connection Manager.
     * Then, with the passed HttpParams, also making the instance
     * a ThreadSafe executor of HTTP Connections.
     *
     * @return a new Instance of {@link HttpClient} based on type {@link ThreadSafeClientConnManager}
     */
    public static HttpClient newThreadSafeHttpClient() {
        HttpParams params = new BasicHttpParams();
        // Pool limits: 200 connections overall, 20 per route by default, and 50 for localhost:80.
        ConnManagerParams.setMaxTotalConnections(params, DEFAULT_MAX_TOTAL_CONNECTIONS);
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(DEFAULT_MAX_CONNECTIONS_PER_ROUTE);
        HttpHost localhost = new HttpHost("localhost", 80);
        connPerRoute.setMaxForRoute(new HttpRoute(localhost), DEFAULT_MAX_CONN_PER_LOCALHOST_ROUTE);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Uses the library's default SSL socket factory, with ports 80 and 443 as the scheme
        // defaults.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // One thread-safe manager per client, so each call creates a separate pool.
        final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        HttpClient httpClient = new DefaultHttpClient(cm, params);
        return httpClient;
    }

    /**
     * prepares a {@link StringEntity} based on the incoming
     * body content. The StringEntity we'll pass into
     * post.setEntity() when using {@link HttpPost}
     *
     * @param valuePairs the list of name/value pairs
     * @return the entity, if null - cannot continue
     */
    public static StringEntity prepareStringEntity(List<NameValuePair> valuePairs) {
        // Names and values are joined as given, with no URL-encoding, e.g. [a=1, b=null] gives
        // "a=1&b=". Callers must pre-encode reserved characters.
        StringBuilder sb = new StringBuilder();
        if ((valuePairs != null) && (!valuePairs.isEmpty())) {
            boolean first = true;
            for (NameValuePair entry : valuePairs) {
                if (!first) {
                    sb.append('&');
                } else {
                    first = false;
                }
                String key = entry.getName();
                String value = entry.getValue();
                sb.append(key);
                sb.append('=');
                sb.append(value != null ? value : "");
            }
        }
        String s = sb.toString();
        StringEntity entity = null;
        try {
            // Uses the StringEntity default charset. On an encoding failure this returns null.
            entity = new StringEntity(s);
            entity.setContentType(CONTENT_TYPE_URL_ENCODED);
        } catch (java.io.UnsupportedEncodingException uee) {
            LOG.severe("prepareStringEntity() EXCEPTION: ", uee);
        }
        return entity;
    }

    /**
     * prepares a {@link StringEntity} based on the incoming
     * body content. The StringEntity we'll pass into
     * post.setEntity() when using {@link HttpPost}
     *
     * @param valuePairs the map of key/value pairs
     * @return the entity, if null - cannot continue
     */
    public static StringEntity prepareStringEntity(Map<String, String> valuePairs) {
        // Unlike the List version, an empty or null value drops the '=', e.g. {a=1, b=""} gives
        // "a=1&b". Order follows the map's iteration order.
        StringBuilder sb = new StringBuilder();
        if (valuePairs != null) {
            Set<Map.Entry<String, String>> set = valuePairs.entrySet();
            if ((set != null) && (!set.isEmpty())) {
                boolean first = true;
                for (Map.Entry<String, String> entry : set) {
                    if (!first) {
                        sb.append('&');
                    } else {
                        first = false;
                    }
                    String key = entry.getKey();
                    String value = entry.getValue();
                    sb.append(key);
                    if ((value != null) && (value.length() > 0)) {
                        sb.append('=');
                        sb.append(value != null ? value : "");
                    }
                }
            }
        }
        String s = sb.toString();
        StringEntity entity = null;
        try {
            // No content type is set here, unlike the List version; the caller must set it.
            // Returns null on an encoding failure.
            entity = new StringEntity(s);
        } catch (java.io.UnsupportedEncodingException uee) {
            LOG.severe("prepareStringEntity() EXCEPTION: ", uee);
        }
        return entity;
    }
}
