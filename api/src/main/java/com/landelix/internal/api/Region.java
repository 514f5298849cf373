package com.landelix.internal.api;

import java.io.Serializable;

/**
 * Where a load test's agents run.
 */
public class Region implements Serializable {
    private String location;

    public Region(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
