package com.sap.kw.framework;

import java.util.HashMap;

/**
 * This class represents the map of results to screen names for
 * one web action.
 * 
 */
class WebActionMapping  {
	
	private WebAction webaction;
	/**
	 * Each result maps to exactly one screen name. Adding the same result again replaces the
	 * earlier screen.
	 */
	private HashMap resultToScreenMapping = new HashMap();
	
	
	
	WebActionMapping() {
	}

	void setWebAction(WebAction webaction) {
		this.webaction = webaction;
	}
	
	WebAction getWebAction() {
		return webaction;
	}
	
	String getMapping(String result) {
		
		// Returns null for a result that has no mapping.
		return (String)resultToScreenMapping.get(result);
	}
	
	void addMapping(String result, String screen) { 
		
		resultToScreenMapping.put(result, screen);
	}

}
