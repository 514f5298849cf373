/*
 * Returns the one TestScript it was built with on every call, so each executor pass runs that same
 * script.
 */
package com.landelix.agent.selenium;

import com.landelix.internal.api.TestScript;

import java.io.File;

public class MockScriptSelector implements ScriptSelector {
    
    private TestScript testScript;
    private File scriptFile;

    public MockScriptSelector(TestScript testScript,
            File scriptFile) {
        super();
        this.testScript = testScript;
        this.scriptFile = scriptFile;
    }


    public TestScript selectScript() {
        return this.testScript;
    }

}
