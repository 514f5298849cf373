/*
 * Receives events from an HTTP request: its status line and headers, a per-header decision
 * returned by reportHeader, and any error.
 */
package com.landelix.agent.api;

import org.apache.http.Header;
import org.apache.http.StatusLine;

public interface RequestCallback {
    public void handleStatusLine(StatusLine statusLine);
    public void handleHeaders(Header[] headers);
    public boolean reportHeader(Header header);
    public void reportError(Exception e);
}
