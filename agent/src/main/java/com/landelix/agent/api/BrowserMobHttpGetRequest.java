/*
 * Wraps an Apache HttpGet in the shared request behavior of BrowserMobHttpRequest, passing the
 * client, the expected status code and the extra-info flag straight through.
 */
package com.landelix.agent.api;

import com.landelix.api.HttpGetRequest;

import org.apache.http.client.methods.HttpGet;

public class BrowserMobHttpGetRequest extends BrowserMobHttpRequest implements HttpGetRequest {

    public BrowserMobHttpGetRequest(HttpGet httpGet, BrowserMobHttpClient browserMobHttpClient,
                                    int expectedStatusCode, boolean collectAdditionalInfo) {
        super(httpGet, browserMobHttpClient, expectedStatusCode, collectAdditionalInfo);
    }
}
