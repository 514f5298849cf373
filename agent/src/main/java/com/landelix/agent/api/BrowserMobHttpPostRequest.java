/*
 * Wraps an Apache HttpPost in the shared request behavior of BrowserMobHttpRequest, passing the
 * client, the expected status code and the extra-info flag straight through.
 */
package com.landelix.agent.api;

import com.landelix.api.HttpPostRequest;

import org.apache.http.client.methods.HttpPost;

public class BrowserMobHttpPostRequest extends BrowserMobHttpRequest implements HttpPostRequest {

    public BrowserMobHttpPostRequest(HttpPost httpPost, BrowserMobHttpClient browserMobHttpClient,
                                     int expectedStatusCode, boolean collectAdditionalInfo) {
        super(httpPost, browserMobHttpClient, expectedStatusCode, collectAdditionalInfo);
    }
}
