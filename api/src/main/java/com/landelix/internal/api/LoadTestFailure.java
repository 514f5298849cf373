/*
 * Describes one distinct script failure sent to the collector. The hash identifies it by script,
 * message and line, and the count tallies its repeats.
 */
package com.landelix.internal.api;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A failed transaction as the collector sees it. The same script, message and line give the same
 * hash; repeats are counted on one failure.
 */
public class LoadTestFailure implements Serializable {
    private String scriptId;
    private String errorMessage;
    private String contextId;
    private int errorLineNumber;
    /**
     * Starts at 1 for the occurrence that created the failure; increment adds each repeat.
     */
    private int count = 1;

    public LoadTestFailure(String scriptId, String errorMessage, String contextId, int errorLineNumber) {
        this.scriptId = scriptId;
        this.errorMessage = errorMessage;
        this.contextId = contextId;
        this.errorLineNumber = errorLineNumber;
    }

    /**
     * Hashes script id, message and line joined by newlines, leaving out the context id, so the
     * same error in different transactions gets one hash. A null message is hashed as the text
     * "null". %032x pads with zeros, so a digest with a leading zero byte still gives 32 hex
     * digits.
     */
    public String getHash() {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    (scriptId + "\n" + errorMessage + "\n" + errorLineNumber).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public String getContextId() {
        return contextId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getCount() {
        return count;
    }

    public void increment() {
        count++;
    }
}
