package com.landelix.agent.selenium;

import com.landelix.internal.api.TestScript;

/**
 * Implementations may return a different script on each call.
 */
public interface ScriptSelector {
	
	/**
	 * Selects a <code>TestScript</code>.
	 * 
	 * This is used by <code>JavaScriptExecutor</code> to obtain a
	 * <code>TestScript</code>.
	 */
	TestScript selectScript();

}
