package com.sap.kw.access;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Caches directories per user context.
 */
public class KwDirectoryCache {

	// buffers:
	// loio + context key <-> directory = Map<String:KwDirectory>
	private Map cache = new Hashtable();
	
	// last directory retrieved for a specific user context
	private Map lastDirTable = new Hashtable();
	
	/*
	 * puts the given dir in the cache
	 * 
	 * The key is built from 
	 * - the loio of the dir
	 * - the values of all context properties
	 * - The user's name
	 */
	public void put(KwDirectory dir, Properties kwContext, String user) {
		
		// The full key is the directory loio followed by the context key.
		String fullKey = generateFullKey(dir.getObjId(), kwContext, user);
		cache.put(fullKey, dir);
		
		String contextKey = generateContextKey(kwContext, user);
		// Storing a directory also makes it the last one for this context.
		lastDirTable.put(contextKey, dir);
	}
	
	/*
	 * returns the directory with the given loio if
	 * available in cache, null otherwise
	 * 
	 * See <i>put</i> for description of context key
	 * elements
	 */
	public KwDirectory get(String dirLoio, Properties kwContext, String user) {
		KwDirectory dir = null;
		
		String fullKey = generateFullKey(dirLoio, kwContext, user);
		dir = (KwDirectory) cache.get(fullKey);
		
		// set's the directory as the last returned for this
		// context
		if (dir != null) {
			String contextKey = generateContextKey(kwContext, user);
			lastDirTable.put(contextKey, dir);
		}
		return dir;
	}
	
	public void clear() {
		cache.clear();
		lastDirTable.clear();
	}
	
	/*
	 * returns the last retrieved directory for
	 * the given user context
	 */
	public KwDirectory getLast(Properties kwContext, String user) {
		KwDirectory dir = null;
		
		String contextKey = generateContextKey(kwContext, user);
		dir = (KwDirectory) lastDirTable.get(contextKey);
		
		return dir;
	}
	
	/*
	 * Generates the key to be used for the directory map
	 */
	private String generateFullKey(String dirLoio, Properties kwContext, String user) {
		
		// The parts are separated by tabs, so different inputs give different keys.
		return dirLoio + "\t" + generateContextKey(kwContext, user);
	}
	
	/*
	 * Generates the key based on all of the context's properties
	 */
	private String generateContextKey(Properties kwContext, String user) {
		
		StringBuffer buf = new StringBuffer();
		
		// Each property as name=value, in the Properties enumeration order.
		Enumeration names = kwContext.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			buf.append(name).append('=').append(kwContext.getProperty(name)).append('\t');
		}
		
		buf.append(user);
		return buf.toString();
	}

}
