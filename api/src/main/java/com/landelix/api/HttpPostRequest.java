package com.landelix.api;

/**
 * A POST request a script builds on its HTTP client.
 */
public interface HttpPostRequest {
}
