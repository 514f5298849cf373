/*
 * Builds one thread-safe HttpClient whose resolver, socket factory and interceptors report DNS,
 * connect, handshake, send and response events to the request running on the current thread, which
 * they find through the CURRENT ThreadLocal. Each request calls begin, then execute, then end, and
 * the shutdownLock counts and activeRequests stay balanced, so shutdown can wait for or abort work
 * in flight. Rates and latency are volatile fields that are read as each request or stream starts,
 * so a change applies to later requests only.
 */
package com.landelix.agent.api;

import com.landelix.agent.util.HttpClientUtil;
import com.landelix.core.io.LockingChainingWriter;
import com.landelix.core.util.CountUpDownLatch;
import com.landelix.core.util.Log;
import com.landelix.internal.api.Transaction;
import com.landelix.internal.api.TransactionStep;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * The recording HTTP client a script opens with browserMob.openHttpClient(). Each request becomes
 * an object of the active step, with its timings; its headers go to the header writer. Host names
 * resolve through the test's DNS cache, and the connection is throttled to the set rates and
 * latency.
 */
public class BrowserMobHttpClient {
    private static final Log LOG = new Log();

    /**
     * The request being carried out on this thread, for the connection and protocol hooks.
     */
    private static final ThreadLocal<BrowserMobHttpRequest> CURRENT = new ThreadLocal<BrowserMobHttpRequest>();

    private final DefaultHttpClient httpClient;
    private final CountUpDownLatch shutdownLock;
    private final GlobalTestContext globalTestContext;
    /**
     * Requests between begin and end; a concurrent set because abortActiveRequests iterates it
     * while other threads add and remove entries.
     */
    private final Set<BrowserMobHttpRequest> activeRequests = ConcurrentHashMap.<BrowserMobHttpRequest>newKeySet();
    /**
     * Shared by every thread of this client and reset per transaction.
     */
    private final AtomicInteger objectNum = new AtomicInteger();
    /**
     * The last address each host name resolved to, across all threads of this client.
     */
    private final Map<String, String> resolvedHosts = new ConcurrentHashMap<String, String>();
    private LockingChainingWriter headerWriter;
    private MonitoringUnitCounter monitoringUnitCounter;
    private TransactionStep activeStep;
    private volatile long downstreamKbps;
    private volatile long upstreamKbps;
    private volatile long latency;
    private volatile boolean shutdown;

    public BrowserMobHttpClient(LockingChainingWriter headerWriter, CountUpDownLatch shutdownLock, GlobalTestContext globalTestContext) {
        this.headerWriter = headerWriter;
        this.shutdownLock = shutdownLock;
        this.globalTestContext = globalTestContext;

        httpClient = (DefaultHttpClient) HttpClientUtil.newThreadSafeHttpClient();
        // With redirecting, the cookie policy applies to the script's own requests;
        // prepareForBrowser later removes cookie handling altogether.
        HttpClientParams.setCookiePolicy(httpClient.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);
        // Every scheme's lookups are routed through resolve(), so they use the test's DNS cache
        // and are timed.
        HostNameResolver resolver = new HostNameResolver() {
            public InetAddress resolve(String hostname) throws IOException {
                return BrowserMobHttpClient.this.resolve(hostname);
            }
        };
        // One plain factory serves both schemes, so resolving and connecting are measured the same
        // way for HTTP and HTTPS.
        PlainSocketFactory plain = new PlainSocketFactory(resolver);
        // A null SSL factory makes connectSocket return the plain socket as it is.
        httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("http", new TimedSocketFactory(plain, null), 80));
        try {
            // The SSL factory is used only to layer TLS over an already connected plain socket,
            // within TimedSocketFactory.
            SSLSocketFactory ssl = new SSLSocketFactory(SSLContext.getDefault(), resolver);
            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new TimedSocketFactory(plain, ssl), 443));
        } catch (Exception e) {
            LOG.warn("No SSL context, HTTPS requests are not timed", e);
        }
        // Runs as the request line and headers go out; CURRENT is null for any execution that does
        // not pass through execute(BrowserMobHttpRequest).
        httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(HttpRequest request, HttpContext context) {
                BrowserMobHttpRequest current = CURRENT.get();
                if (current != null) {
                    current.sending(request);
                }
            }
        });
        // Runs as the response status and headers arrive; this marks the time to first byte on the
        // current request.
        httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(HttpResponse response, HttpContext context) {
                BrowserMobHttpRequest current = CURRENT.get();
                if (current != null) {
                    current.responded(response);
                }
            }
        });
    }

    public void setFollowRedirects(boolean followRedirects) {
        HttpClientParams.setRedirecting(httpClient.getParams(), followRedirects);
    }

    /**
     * GETs the URL and returns its body; any status is accepted.
     */
    public LastVerification get(String url) {
        return get(url, 0);
    }

    /**
     * GETs the URL and returns its body; a status other than the expected one fails the script.
     */
    public LastVerification get(String url, int expectedStatusCode) {
        return new BrowserMobHttpGetRequest(new HttpGet(url), this, expectedStatusCode, true).execute();
    }

    public LastVerification post(String url, Object headers, NativeObject params) {
        return post(url, headers, 0, params);
    }

    /**
     * POSTs the form fields of params (each a value or an array of values) and returns the body.
     *
     * @param headers a JavaScript object of extra request headers, or null
     */
    public LastVerification post(String url, Object headers, int expectedStatusCode, NativeObject params) {
        // postParams keeps the raw values in field order for the record, while pairs carry
        // URLEncoder-encoded ones; a field "q" holding ["a b","c"] gives the pairs q=a+b and q=c.
        Map<String, String[]> postParams = new LinkedHashMap<String, String[]>();
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Object id : params.getIds()) {
            String name = String.valueOf(id);
            String[] values = toStrings(params.get(name, params));
            postParams.put(name, values);
            for (String value : values) {
                pairs.add(new BasicNameValuePair(encode(name), encode(value)));
            }
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(HttpClientUtil.prepareStringEntity(pairs));
        // Only a JavaScript object supplies headers; null or any other value adds none, and
        // setHeader replaces a header of the same name.
        if (headers instanceof NativeObject) {
            NativeObject extra = (NativeObject) headers;
            for (Object id : extra.getIds()) {
                post.setHeader(String.valueOf(id), Context.toString(extra.get(String.valueOf(id), extra)));
            }
        }
        // Collecting additional info means the body is read into memory and returned.
        BrowserMobHttpRequest request = new BrowserMobHttpPostRequest(post, this, expectedStatusCode, true);
        request.setPostParams(postParams);
        return request.execute();
    }

    /**
     * Carries a request on behalf of a browser, recorded like the script's own: the response's
     * status and headers go to the callback as they arrive, and its body to out.
     */
    public void execute(HttpRequestBase method, RequestCallback callback, OutputStream out) {
        // Expected status 0 accepts any status; with collection off the body is not buffered, and
        // it goes only to out.
        BrowserMobHttpRequest request = new BrowserMobHttpRequest(method, this, 0, false);
        request.setResponseHandling(callback, out);
        request.execute();
    }

    private static String[] toStrings(Object value) {
        // A missing, null or undefined value yields no pairs, though the field still appears in
        // postParams with an empty array.
        if (value == null || value == Scriptable.NOT_FOUND || value instanceof org.mozilla.javascript.Undefined) {
            return new String[0];
        }
        if (value instanceof NativeArray) {
            NativeArray array = (NativeArray) value;
            // Each array element is converted with JavaScript string rules, so [1, true] becomes
            // "1" and "true".
            String[] values = new String[(int) array.getLength()];
            for (int i = 0; i < values.length; i++) {
                values[i] = Context.toString(array.get(i, array));
            }
            return values;
        }
        return new String[]{Context.toString(value)};
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * IP literals and localhost resolve without a query; other names go through the test's DNS
     * cache, then the system resolver, and the time taken is the request's DNS time.
     */
    InetAddress resolve(String hostname) throws IOException {
        // The clock starts before the cache lookup, so the time from both the DNS cache and the
        // system resolver counts as DNS time.
        long start = System.currentTimeMillis();
        InetAddress address = null;
        // Dotted-quad and IPv6 literals (anything with ':') and localhost skip the DNS query.
        if (!Address.isDottedQuad(hostname) && hostname.indexOf(':') < 0 && !"localhost".equalsIgnoreCase(hostname)) {
            try {
                // Only A records are asked for, and the first record wins; getByAddress keeps the
                // host name with the address.
                Lookup lookup = new Lookup(hostname, Type.A);
                lookup.setCache(globalTestContext.getDnsCache());
                Record[] records = lookup.run();
                if (records != null && records.length > 0) {
                    address = InetAddress.getByAddress(hostname, ((ARecord) records[0]).getAddress().getAddress());
                }
            } catch (TextParseException e) {
                // A name the DNS library cannot parse falls through to the system resolver.
                LOG.fine("Not a DNS name: %s", hostname);
            }
        }
        if (address == null) {
            // If this fails too, its UnknownHostException (an IOException) propagates to the
            // connect, and the request records it as its error.
            address = InetAddress.getByName(hostname);
        }
        // Stored before the request is told, so lastResolved already returns this address during
        // the rest of the request.
        resolvedHosts.put(hostname, address.getHostAddress());
        BrowserMobHttpRequest current = CURRENT.get();
        // Null when a lookup happens outside execute(BrowserMobHttpRequest) on this thread.
        if (current != null) {
            current.resolved(address, System.currentTimeMillis() - start);
        }
        return address;
    }

    /**
     * @return the address the host last resolved to, for a request on a kept-alive connection
     */
    String lastResolved(String hostname) {
        // ConcurrentHashMap rejects null keys, hence the guard for a URI with no host.
        return hostname == null ? null : resolvedHosts.get(hostname);
    }

    /**
     * Carries out a request on this thread; called by the request itself.
     */
    HttpResponse execute(BrowserMobHttpRequest request) throws IOException {
        // Checked before counting, so a request refused after shutdown is not counted; the request
        // turns this IOException into its error.
        if (shutdown) {
            throw new IOException("The HTTP client was shut down");
        }
        if (monitoringUnitCounter != null) {
            monitoringUnitCounter.incrementRequests();
        }
        // The delay runs on the caller's thread before CURRENT is set, so it falls into the
        // request's blocked time; an interrupt keeps the flag set and fails the request.
        if (latency > 0) {
            try {
                Thread.sleep(latency);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted");
            }
        }
        // Set only around execute, because the resolver, socket factory and interceptors all run
        // on this thread and reach the request through it; removed in finally so a reused thread
        // carries nothing into a later call.
        CURRENT.set(request);
        try {
            return httpClient.execute(request.getMethod());
        } finally {
            CURRENT.remove();
        }
    }

    /**
     * Marks a request in flight and records its object on the active step, if there is one.
     */
    com.landelix.internal.api.TransactionStepObject begin(BrowserMobHttpRequest request) {
        // Must be matched by end; the request's finish calls end from a finally block, so the
        // latch and the set stay balanced even when the request fails.
        shutdownLock.countUp();
        activeRequests.add(request);
        // The field is read once, so the null check and the add use the same step even if
        // setActiveStep runs at the same time.
        TransactionStep step = activeStep;
        com.landelix.internal.api.TransactionStepObject obj = new com.landelix.internal.api.TransactionStepObject();
        // Within a transaction objects are numbered 1, 2, 3 and so on; a request made when no step
        // is active still uses up a number.
        obj.setObjectNum(objectNum.incrementAndGet());
        if (step != null) {
            step.getObjects().add(obj);
        }
        return obj;
    }

    void end(BrowserMobHttpRequest request, String headers) {
        // A write failure is only logged; the finally block still releases the request, so the
        // shutdown latch can reach zero.
        try {
            LockingChainingWriter writer = headerWriter;
            if (writer != null) {
                writer.append(headers);
            }
        } catch (IOException e) {
            LOG.warn("Could not write the headers of %s", e, request.getMethod().getURI());
        } finally {
            activeRequests.remove(request);
            shutdownLock.countDown();
        }
    }

    InputStream throttleDown(InputStream in) {
        // Each stream gets its own Throttle, so each response is paced from its own start at the
        // rate set when it began.
        return new Throttle(downstreamKbps).wrap(in);
    }

    OutputStream throttleUp(OutputStream out) {
        return new Throttle(upstreamKbps).wrap(out);
    }

    public void setMonitoringUnitCounter(MonitoringUnitCounter monitoringUnitCounter) {
        this.monitoringUnitCounter = monitoringUnitCounter;
    }

    /**
     * Readies the client to carry a browser's requests: the browser follows redirects and keeps
     * cookies itself.
     */
    public void prepareForBrowser() {
        setFollowRedirects(false);
        httpClient.removeRequestInterceptorByClass(RequestAddCookies.class);
        httpClient.removeResponseInterceptorByClass(ResponseProcessCookies.class);
        // With redirects, cookie handling and authentication off, 3xx and 401 responses pass
        // through unchanged to the browser carrying the request.
        httpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_AUTHENTICATION, false);
    }

    /**
     * Object numbers count from 1 in each transaction.
     */
    public void setActiveTransaction(Transaction activeTransaction) {
        objectNum.set(0);
    }

    public void setActiveStep(TransactionStep activeStep) {
        this.activeStep = activeStep;
    }

    public void setDownstreamKbps(long downstreamKbps) {
        this.downstreamKbps = downstreamKbps;
    }

    public void setUpstreamKbps(long upstreamKbps) {
        this.upstreamKbps = upstreamKbps;
    }

    /**
     * Each request waits this many milliseconds before it is sent.
     */
    public void setLatency(long latency) {
        this.latency = latency;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        // Both timeouts are in milliseconds and apply to requests started afterwards.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connectionTimeout);
    }

    public void setSocketOperationTimeout(int socketOperationTimeout) {
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), socketOperationTimeout);
    }

    public void setHeaderWriter(LockingChainingWriter headerWriter) {
        this.headerWriter = headerWriter;
    }

    public void abortActiveRequests() {
        // The concurrent set's iterator tolerates requests ending meanwhile; each abort makes that
        // request's execute fail with an IOException, which it records as its error.
        for (BrowserMobHttpRequest request : activeRequests) {
            request.getMethod().abort();
        }
    }

    public void shutdown() {
        // Refuses new requests but does not abort those in flight, unlike stopAndCleanup.
        shutdown = true;
        httpClient.getConnectionManager().shutdown();
    }

    public void stopAndCleanup() {
        // The flag goes first, so any request that reaches execute from now on fails.
        shutdown = true;
        abortActiveRequests();
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * Times the connection of the request on this thread: connecting and, for HTTPS, the
     * handshake, which is done here rather than by layering so the resolver is used too.
     * Resolving is timed by the resolver.
     */
    private static class TimedSocketFactory implements SocketFactory {
        private final SocketFactory plain;
        private final SSLSocketFactory ssl;

        TimedSocketFactory(SocketFactory plain, SSLSocketFactory ssl) {
            this.plain = plain;
            this.ssl = ssl;
        }

        public Socket createSocket() throws IOException {
            // Sockets start plain even for HTTPS; TLS is layered only after connecting, in
            // connectSocket.
            return plain.createSocket();
        }

        public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
            // The timed span includes the resolver call inside the plain factory; connected()
            // subtracts the DNS time already recorded.
            long start = System.currentTimeMillis();
            Socket socket = plain.connectSocket(sock, host, port, localAddress, localPort, params);
            BrowserMobHttpRequest current = CURRENT.get();
            if (current != null) {
                current.connected(System.currentTimeMillis() - start);
            }
            // autoClose true means closing the TLS socket also closes the plain one beneath it.
            return ssl == null ? socket : createSocket(socket, host, port, true);
        }

        private Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            long start = System.currentTimeMillis();
            Socket layered = ssl.createSocket(socket, host, port, autoClose);
            ((SSLSocket) layered).startHandshake();
            BrowserMobHttpRequest current = CURRENT.get();
            if (current != null) {
                current.handshaken(System.currentTimeMillis() - start);
            }
            return layered;
        }

        public boolean isSecure(Socket sock) {
            // Depends only on whether this factory was given an SSL factory, that is, on the https
            // scheme.
            return ssl != null;
        }
    }

    /**
     * Paces a stream to a rate in kilobits per second; 0 leaves it unpaced.
     */
    private static class Throttle {
        private final long bytesPerSecond;
        private final long start = System.currentTimeMillis();
        private long bytes;

        Throttle(long kbps) {
            // 512 kbps gives 512 * 1000 / 8 = 64000 bytes per second; a rate of 0 gives 0, which
            // pass treats as unpaced.
            this.bytesPerSecond = kbps * 1000 / 8;
        }

        void pass(int n) throws IOException {
            bytes += n;
            if (bytesPerSecond <= 0) {
                return;
            }
            // The delay is the moment the bytes so far are due at this rate, less the time now;
            // 128000 bytes at 64000 bytes per second are due 2000 ms after start, so at 500 ms it
            // sleeps 1500 ms.
            long due = start + bytes * 1000 / bytesPerSecond - System.currentTimeMillis();
            if (due > 0) {
                try {
                    Thread.sleep(due);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted");
                }
            }
        }

        InputStream wrap(final InputStream in) {
            return new InputStream() {
                public int read() throws IOException {
                    int b = in.read();
                    // End of stream (-1) is not counted.
                    if (b >= 0) {
                        pass(1);
                    }
                    return b;
                }

                public int read(byte[] buffer, int off, int len) throws IOException {
                    int n = in.read(buffer, off, len);
                    // Reads returning 0 or -1 add nothing.
                    if (n > 0) {
                        pass(n);
                    }
                    return n;
                }

                public void close() throws IOException {
                    in.close();
                }
            };
        }

        OutputStream wrap(final OutputStream out) {
            return new OutputStream() {
                public void write(int b) throws IOException {
                    out.write(b);
                    // Counted after the write, so any pause comes after the data has gone.
                    pass(1);
                }

                public void write(byte[] buffer, int off, int len) throws IOException {
                    out.write(buffer, off, len);
                    pass(len);
                }

                public void flush() throws IOException {
                    out.flush();
                }
            };
        }
    }

    /**
     * Produces the first line, then one "Name: value" line per header, then a blank line; "GET /
     * HTTP/1.1" with a Host header gives "GET / HTTP/1.1\nHost: a\n\n".
     */
    static String headerBlock(String firstLine, Header[] headers) {
        StringBuilder sb = new StringBuilder(firstLine).append('\n');
        for (Header header : headers) {
            sb.append(header.getName()).append(": ").append(header.getValue()).append('\n');
        }
        return sb.append('\n').toString();
    }
}
