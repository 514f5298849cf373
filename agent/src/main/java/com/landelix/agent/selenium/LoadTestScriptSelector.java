package com.landelix.agent.selenium;

import com.landelix.internal.api.LoadTestScript;
import com.landelix.internal.api.TestScript;

import java.util.List;
import java.util.Random;

/**
 * Picks a script at random, weighted by each entry's percentage.
 */
public class LoadTestScriptSelector implements ScriptSelector {

	private Random rand = new Random();
	private List<LoadTestScript> scripts;

	public LoadTestScriptSelector(List<LoadTestScript> scripts) {
		this.scripts = scripts;
	}
	
	public TestScript selectScript() {
		int percent = 0;
		// Draws 0..99; if percentages sum to no more than the draw, or the list is empty, null is
		// returned.
		int selection = rand.nextInt(100);
		TestScript selectedScript = null;
		for (LoadTestScript script : scripts) {
			percent = percent + script.getPercentage();
			if (selection < percent) {
				selectedScript = script.getTestScript();
				break;
			}
		}
		return selectedScript;
	}

}
