package com.landelix.api;

/**
 * One recorded request (object) of a transaction step.
 */
public interface TransactionStepObject {
}
