/*
 * Runs one HTTP exchange and records it as an object of the active step. execute registers with
 * the client through begin. While it runs, hooks on the same thread (resolved, connected,
 * handshaken, sending, responded) add timings and headers to this object's fields. The body
 * streams through the download throttle into memory and/or the caller's stream. finish then
 * derives the blocked, first-byte and receive times and hands the headers to the client's end. The
 * status is checked only after all of this has been recorded.
 */
package com.landelix.agent.api;

import com.landelix.internal.api.TransactionStepObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.util.EntityUtils;

/**
 * One request of a BrowserMobHttpClient. Executing it records it as an object of the active step,
 * with its timings, status, size and headers, and checks the status against the expected one.
 */
public class BrowserMobHttpRequest {
    private final HttpRequestBase method;
    private final BrowserMobHttpClient client;
    private final int expectedStatusCode;
    private final boolean collectAdditionalInfo;
    private final StringBuilder headers = new StringBuilder();
    private Map<String, String[]> postParams;
    private RequestCallback callback;
    private OutputStream out;
    private TransactionStepObject obj;
    /**
     * Timings in milliseconds; a mark of 0 means the event has not happened.
     */
    private long dnsTime;
    private long connectTime;
    private long sslTime;
    private long sendStart;
    private long sendTime;
    private long responseAt;

    /**
     * @param expectedStatusCode the status the response must have, or 0 for any
     * @param collectAdditionalInfo whether the response body is kept for the caller
     */
    protected BrowserMobHttpRequest(HttpRequestBase method, BrowserMobHttpClient client, int expectedStatusCode, boolean collectAdditionalInfo) {
        this.method = method;
        this.client = client;
        this.expectedStatusCode = expectedStatusCode;
        this.collectAdditionalInfo = collectAdditionalInfo;
    }

    HttpRequestBase getMethod() {
        return method;
    }

    void setPostParams(Map<String, String[]> postParams) {
        this.postParams = postParams;
    }

    /**
     * Hands the response on as it arrives: its status and headers to the callback, its body to
     * out.
     */
    void setResponseHandling(RequestCallback callback, OutputStream out) {
        this.callback = callback;
        this.out = out;
    }

    /**
     * @return the response body, when collected; null otherwise
     * @throws BrowserMobScriptException when no response came, or its status is not the expected
     */
    public LastVerification execute() {
        URI uri = method.getURI();
        String url = uri.toString();
        // begin must come before the hooks run, because they write into obj.
        obj = client.begin(this);
        obj.setStart(new Date());
        obj.setMethod(method.getMethod());
        obj.setUrl(url);
        obj.setProtocol(uri.getScheme());
        obj.setHost(uri.getHost());
        obj.setDomain(domainOf(uri.getHost()));
        obj.setPath(uri.getRawPath());
        obj.setPartialUrlMd5(DigestUtils.md5Hex(uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort() + uri.getRawPath()));
        obj.setPostParams(postParams);
        if (method instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) method).getEntity() != null) {
            HttpEntityEnclosingRequest enclosing = (HttpEntityEnclosingRequest) method;
            // The request body is wrapped so its upload goes through the upstream throttle, and
            // the time spent writing it adds to sendTime.
            enclosing.setEntity(new HttpEntityWrapper(enclosing.getEntity()) {
                @Override
                public void writeTo(OutputStream out) throws IOException {
                    long start = System.currentTimeMillis();
                    super.writeTo(client.throttleUp(out));
                    sendTime += System.currentTimeMillis() - start;
                }
            });
        }

        LastVerification body = null;
        String error = null;
        try {
            HttpResponse response = client.execute(this);
            if (callback != null) {
                callback.handleStatusLine(response.getStatusLine());
                callback.handleHeaders(response.getAllHeaders());
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                InputStream in = client.throttleDown(entity.getContent());
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    int n;
                    // The body is read to its end even when nothing is kept, so the byte count and
                    // receive time cover the whole response.
                    while ((n = in.read(buffer)) != -1) {
                        bytes += n;
                        if (collectAdditionalInfo) {
                            content.write(buffer, 0, n);
                        }
                        if (out != null) {
                            out.write(buffer, 0, n);
                        }
                    }
                    obj.setBytes(bytes);
                } finally {
                    in.close();
                }
                if (collectAdditionalInfo) {
                    String charSet = EntityUtils.getContentCharSet(entity);
                    // When the response names no charset, the body is decoded as ISO-8859-1.
                    charSet = charSet != null ? charSet : "ISO-8859-1";
                    String contentType = entity.getContentType() != null ? entity.getContentType().getValue() : null;
                    body = new LastVerification(content.toString(charSet), contentType, charSet);
                }
            }
            obj.setStatusCode(response.getStatusLine().getStatusCode());
        } catch (IOException e) {
            // abort releases the connection; status 0 marks that no response was recorded, and the
            // error is thrown only after finish has stored the timings.
            method.abort();
            if (callback != null) {
                callback.reportError(e);
            }
            error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            obj.setErrorMessage(error);
            obj.setStatusCode(0);
        } finally {
            // In a finally block, so client.end always matches client.begin, even when a
            // RuntimeException escapes.
            finish();
        }
        if (error != null) {
            throw new BrowserMobScriptException("Could not " + method.getMethod() + " " + url + ": " + error);
        }
        // Checked after recording, so a request with the wrong status still appears in the step
        // with its real code.
        if (expectedStatusCode > 0 && obj.getStatusCode() != expectedStatusCode) {
            throw new BrowserMobScriptException("Expected status code " + expectedStatusCode + " but got "
                    + obj.getStatusCode() + " for " + url);
        }
        return body;
    }

    private void finish() {
        Date end = new Date();
        long start = obj.getStart().getTime();
        // With no request sent or no response received, the missing marks fall back to the end
        // time.
        long sent = sendStart > 0 ? sendStart : end.getTime();
        long responded = responseAt > 0 ? responseAt : end.getTime();
        obj.setDnsLookupTime(dnsTime);
        obj.setConnectTime(connectTime);
        obj.setSslHandshakeTime(sslTime);
        // Blocked time is the time before sending not covered by DNS, connect and SSL; start 0,
        // sent at 250, DNS 40, connect 60, SSL 100 gives 50.
        obj.setBlockedTime(Math.max(0, sent - start - dnsTime - connectTime - sslTime));
        obj.setSendTime(sendTime);
        // Time to first byte starts after the body upload; sent at 250, send time 30, response at
        // 480 gives 200.
        obj.setTimeToFirstByte(Math.max(0, responded - sent - sendTime));
        obj.setReceiveTime(end.getTime() - responded);
        // A kept-alive connection does no lookup, so the address comes from the client's last
        // lookup of the same host.
        if (obj.getResolvedIpAddress() == null) {
            obj.setResolvedIpAddress(client.lastResolved(obj.getHost()));
        }
        obj.setEnd(end);
        obj.setTimeActive(end.getTime() - start);
        client.end(this, headers.toString());
    }

    void resolved(InetAddress address, long ms) {
        obj.setResolvedIpAddress(address.getHostAddress());
        // Each lookup adds to the total, so one request that resolves several hosts counts them
        // all.
        dnsTime += ms;
    }

    /**
     * @param ms the time to connect, resolving included
     */
    void connected(long ms) {
        // Connect time 120 with DNS time 40 gives 80; the result is clamped at 0.
        connectTime += Math.max(0, ms - dnsTime);
    }

    void handshaken(long ms) {
        sslTime += ms;
    }

    void sending(HttpRequest request) {
        // Only the first request line sets the send start, so a second request within one
        // execution (such as a redirect) does not move it.
        if (sendStart == 0) {
            sendStart = System.currentTimeMillis();
        }
        headers.append(BrowserMobHttpClient.headerBlock(request.getRequestLine().toString(), request.getAllHeaders()));
    }

    void responded(HttpResponse response) {
        responseAt = System.currentTimeMillis();
        headers.append(BrowserMobHttpClient.headerBlock(response.getStatusLine().toString(), response.getAllHeaders()));
    }

    /**
     * The last two labels of a host name, e.g. "example.com" for "www.example.com"; an IP address
     * stays whole.
     */
    static String domainOf(String host) {
        // Hosts made only of digits and dots, and IPv6 literals containing ':', are returned
        // whole.
        if (host == null || host.matches("[0-9.]+") || host.indexOf(':') >= 0) {
            return host;
        }
        String[] labels = host.split("\\.");
        // Always keeps just two labels, so "a.b.co.uk" gives "co.uk".
        return labels.length <= 2 ? host : labels[labels.length - 2] + "." + labels[labels.length - 1];
    }
}
