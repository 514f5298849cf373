/*
 * Implements ScriptSelector by returning the one TestScript given at construction on every
 * selectScript call.
 */
package com.landelix.agent.selenium;

import com.landelix.internal.api.TestScript;

public class SingleScriptSelector implements ScriptSelector {
    private TestScript script;

    public SingleScriptSelector(TestScript script) {
        this.script = script;
    }

    @Override
    public TestScript selectScript() {
        return script;
    }
}
