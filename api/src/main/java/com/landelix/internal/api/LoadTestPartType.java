package com.landelix.internal.api;

/**
 * RAMP grows the users from the previous part's count to this part's maximum; FLAT holds the
 * maximum.
 */
public enum LoadTestPartType {
    RAMP, FLAT
}
