package com.landelix.internal.api;

/**
 * JS_FULL scripts drive a real browser (RBU, real browser users); JS_LITE scripts use the HTTP
 * client alone.
 */
public enum TestScriptType {
    JS_FULL, JS_LITE;

    public boolean isRbu() {
        return this == JS_FULL;
    }
}
