package com.landelix.core.email;

/**
 * Addresses the agent sends from and to.
 */
public class Emails {
    /**
     * Where alerts about agents go, and the address they come from.
     */
    public static final String ALERT_ARCHIVE = "alert-archive@localhost";
}
