/*
 * Condition polled by wait helpers; it returns true once the awaited state is reached.
 */
package com.landelix.agent.api;

public interface WaitForCallback {
    boolean callback();
}
