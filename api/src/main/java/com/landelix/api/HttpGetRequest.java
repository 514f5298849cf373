package com.landelix.api;

/**
 * A GET request a script builds on its HTTP client.
 */
public interface HttpGetRequest {
}
