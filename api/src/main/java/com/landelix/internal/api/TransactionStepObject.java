/*
 * Mutable record of one request made during a step, filled in field by field through setters as
 * the request progresses. None of the values are derived from the others here. Active time, bytes
 * and the timing phases are each stored as set. The status code stays -999 until a real one is
 * set.
 */
package com.landelix.internal.api;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * One request made during a step, as the HTTP client recorded it. Times are in milliseconds; the
 * status code is -999 while the request is in flight.
 */
public class TransactionStepObject implements com.landelix.api.TransactionStepObject, Serializable {
    private Date start;
    private Date end;
    /**
     * Stored as set, not computed from start and end.
     */
    private long timeActive;
    /**
     * -999 marks a request with no status yet. A completed request overwrites it, e.g. with 201 in
     * the proxy test.
     */
    private int statusCode = -999;
    private String errorMessage;
    /**
     * Readers such as TransactionStep.getBytes and Transaction.getBytes add this value up. In the
     * proxy test, a four-byte body is recorded as 4.
     */
    private long bytes;
    /**
     * Holds the full request URL, which the proxy test compares against the URL it requested.
     */
    private String url;
    private String method;
    private String protocol;
    private String host;
    private String domain;
    private String path;
    /**
     * Held as given; nothing here computes or checks it.
     */
    private String partialUrlMd5;
    private String resolvedIpAddress;
    /**
     * Stored as set; nothing here relates it to the object's position in its step's list.
     */
    private int objectNum;
    /**
     * The seven timing phases are separate millisecond values, each stored as set. Nothing here
     * adds them up or checks them against timeActive.
     */
    private long blockedTime;
    private long dnsLookupTime;
    private long connectTime;
    private long sslHandshakeTime;
    private long sendTime;
    /**
     * Only the setter changes this value; it is not derived from start or end.
     */
    private long timeToFirstByte;
    private long receiveTime;
    /**
     * Maps each parameter name to all of its values; null unless setPostParams was called.
     */
    private Map<String, String[]> postParams;

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public long getTimeActive() {
        return timeActive;
    }

    public void setTimeActive(long timeActive) {
        this.timeActive = timeActive;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * No check on the range, so any int, including -999 again, is accepted.
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Stored as given. A null message and a status code are independent of each other here.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getBytes() {
        return bytes;
    }

    /**
     * Replaces rather than adds, so a caller that counts in parts must pass the running total.
     */
    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPartialUrlMd5() {
        return partialUrlMd5;
    }

    public void setPartialUrlMd5(String partialUrlMd5) {
        this.partialUrlMd5 = partialUrlMd5;
    }

    public String getResolvedIpAddress() {
        return resolvedIpAddress;
    }

    public void setResolvedIpAddress(String resolvedIpAddress) {
        this.resolvedIpAddress = resolvedIpAddress;
    }

    public int getObjectNum() {
        return objectNum;
    }

    public void setObjectNum(int objectNum) {
        this.objectNum = objectNum;
    }

    public long getBlockedTime() {
        return blockedTime;
    }

    public void setBlockedTime(long blockedTime) {
        this.blockedTime = blockedTime;
    }

    public long getDnsLookupTime() {
        return dnsLookupTime;
    }

    public void setDnsLookupTime(long dnsLookupTime) {
        this.dnsLookupTime = dnsLookupTime;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public long getSslHandshakeTime() {
        return sslHandshakeTime;
    }

    public void setSslHandshakeTime(long sslHandshakeTime) {
        this.sslHandshakeTime = sslHandshakeTime;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getTimeToFirstByte() {
        return timeToFirstByte;
    }

    public void setTimeToFirstByte(long timeToFirstByte) {
        this.timeToFirstByte = timeToFirstByte;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public Map<String, String[]> getPostParams() {
        return postParams;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show through getPostParams.
     */
    public void setPostParams(Map<String, String[]> postParams) {
        this.postParams = postParams;
    }
}
