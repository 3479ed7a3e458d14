/*
 * Wraps one navigation structure with an entry flag and a timestamp that is set at construction
 * and refreshed by each get, so getLastAccess reports the latest read.
 */
package com.sap.kw.access;

public class KwStrucCacheElem extends KwStatics
{
	private KwNavigation kwNav = null;
	private long lastAccess    = 0;
	private boolean isEntryStruc = false;
	
	public KwStrucCacheElem (KwNavigation kwNav, boolean isEntryStruc) {
		this.kwNav = kwNav;
		this.isEntryStruc = isEntryStruc;
		lastAccess = System.currentTimeMillis();
	}
	
	public KwNavigation get () {
		lastAccess = System.currentTimeMillis();
		return kwNav;
	}
	
	public long getLastAccess () {
		return lastAccess;
	}
	
	public boolean isEntryStruc () {
		return isEntryStruc;
	}
}
