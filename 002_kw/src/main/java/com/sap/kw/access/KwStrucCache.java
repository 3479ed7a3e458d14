/*
 * Keeps one KwCtxtElem per context in a Hashtable keyed by the context's makeKey string, and
 * counts how many callers registered each context. addContext must come before getKwStruc,
 * getKwEntryStruc, putKwStruc or getActualCapacity for the same key, or those calls throw
 * NullPointerException. removeContext lowers the count and drops the element only when it reaches
 * zero. Most methods hold the map's lock across both the lookup and the delegated call to the
 * element.
 */
package com.sap.kw.access;

import com.sap.tc.logging.Location;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class KwStrucCache extends KwStatics{
	private final static Location trc = Location.getLocation(KwStrucCache.class.getName());

	/**
	 * Maps context key to KwCtxtElem and is also the lock object for every synchronized block
	 * here, so it must stay the same instance after construction.
	 */
	private Hashtable ctxtStrucCache = null; 
	/**
	 * Capacity passed to each new KwCtxtElem; never below MIN_SCACHE_CAPACITY.
	 */
	private int initialStrucCapacity = 0;
  
	public KwStrucCache(int pInitialContextCapacity, int pInitialStrucCapacity){
		// adjust initial capcities to minimum
		int lInitialContextCapacity = pInitialContextCapacity;
		int lInitialStrucCapacity   = pInitialStrucCapacity;
		// Small values are raised to the minimum rather than rejected, so zero or negative
		// arguments still give a usable cache.
		if (lInitialStrucCapacity < MIN_SCACHE_CAPACITY)
			lInitialStrucCapacity = MIN_SCACHE_CAPACITY;
		initialStrucCapacity = lInitialStrucCapacity;
		if (lInitialContextCapacity < MIN_CTXT_CACHE_CAPACITY)
			lInitialContextCapacity = MIN_CTXT_CACHE_CAPACITY;			
		// make a new Hashtable with initial Capacity
		ctxtStrucCache = new Hashtable(lInitialContextCapacity);
	}
	
	public void addContext (KwContext kwCtxt) {
		synchronized (ctxtStrucCache) {
			String ctxtKey 			= makeCtxtKey (kwCtxt);
			KwCtxtElem ctxtCache 	= (KwCtxtElem) ctxtStrucCache.get (ctxtKey);
			trc.debugT ("Adding ctxt, key: " + ctxtKey);
			// only create a new element, if there is none
			if (ctxtCache == null) {
				trc.debugT ("New context added ctxt, key: " + ctxtKey);
				ctxtCache = new KwCtxtElem (initialStrucCapacity);
				ctxtStrucCache.put (ctxtKey, ctxtCache);
			}
			// The count rises on every call, including the first, so each addContext needs one
			// matching removeContext.
			ctxtCache.incrRefCount();
			trc.debugT ("Context has now " + ctxtCache.getRefCount() + " references");
		}
	}

	public void removeContext (KwContext kwCtxt, KwNodeManager kwNodeMan) {
		synchronized (ctxtStrucCache) {
			String ctxtKey 			= makeCtxtKey (kwCtxt);
			KwCtxtElem ctxtCache 	= (KwCtxtElem) ctxtStrucCache.get (ctxtKey);
			int references          = 0;
			// Removing an unknown key fails loudly instead of being ignored.
			if (ctxtCache == null) {
				throw new NullPointerException ("Removing a none existing context is not possible");
			}
			trc.debugT ("removing ctxt, key: " + ctxtKey);
			references = ctxtCache.decrRefCount();
			trc.debugT ("Context has now " + references + " references");
			// if ther is no more reference on this context we
			// could remove the context with it's structures from the cache
			if (references == 0) {
				trc.debugT ("Context will be removed from cache");
				// The element releases its content through the node manager first; then the key is
				// dropped, so a later addContext starts with a fresh element.
				ctxtCache.remove(kwNodeMan);
				ctxtStrucCache.remove(ctxtKey);
			}
		}
	}

	public KwNavigation getKwStruc (KwContext kwCtxt, String objId) {
		synchronized (ctxtStrucCache) {
			String ctxtKey 			= makeCtxtKey (kwCtxt);
			KwCtxtElem ctxtCache 	= (KwCtxtElem) ctxtStrucCache.get (ctxtKey);
			if (ctxtCache == null) {
				throw new NullPointerException ("Try to access a non existing context is not possible");
			}
			return ctxtCache.getKwStruc (objId);
		}
	}

	public KwNavigation getKwEntryStruc (KwContext kwCtxt) {
		synchronized (ctxtStrucCache) {
			String ctxtKey 			= makeCtxtKey (kwCtxt);
			KwCtxtElem ctxtCache 	= (KwCtxtElem) ctxtStrucCache.get (ctxtKey);
			if (ctxtCache == null) {
				throw new NullPointerException ("Try to access a non existing context is not possible");
			}
			return ctxtCache.getKwEntryStruc ();
		}
	}

	/**
	 * The isEntry flag is passed to the element unchanged.
	 */
	public void putKwStruc (KwContext kwCtxt, KwNavigation kwStruc, boolean isEntry) {
		synchronized (ctxtStrucCache) {
			String ctxtKey 			= makeCtxtKey (kwCtxt);
			KwCtxtElem ctxtCache 	= (KwCtxtElem) ctxtStrucCache.get (ctxtKey);
			if (ctxtCache == null) {
				throw new NullPointerException ("Try to access a non existing context is not possible");
			}
			ctxtCache.putKwStruc (kwStruc, isEntry);
		}
	}

	public int getInitialStrucCapacity () {
		return initialStrucCapacity;
	}
	
	public int getActualCapacity (KwContext kwCtxt) {
		synchronized (ctxtStrucCache) {
			String ctxtKey 			= makeCtxtKey (kwCtxt);
			KwCtxtElem ctxtCache 	= (KwCtxtElem) ctxtStrucCache.get (ctxtKey);
			if (ctxtCache == null) {
				throw new NullPointerException ("Try to access a non existing context is not possible");
			}
			return ctxtCache.getActualCapacity ();
		}
	}
	/**
	 * The key comes only from makeKey, so two contexts producing the same string share one entry;
	 * a null context throws NullPointerException.
	 */
	public String makeCtxtKey (KwContext kwCtxt) {
		return kwCtxt.makeKey ();
	}	
	
	/**
	 * Empties each element but keeps all keys in the map, so contexts stay registered and later
	 * lookups do not throw.
	 */
	public void clear(KwNodeManager nodeMan){
		synchronized (ctxtStrucCache){
			if(ctxtStrucCache != null){
				KwCtxtElem ctxtElem = null;
				Map.Entry entry = null;
				Set entrySet = this.ctxtStrucCache.entrySet();
				for(Iterator it = entrySet.iterator(); it.hasNext(); ) {
					entry = (Map.Entry) it.next();
					ctxtElem = (KwCtxtElem)entry.getValue();
					// Each element's content is removed through the node manager before its
					// structure cache is cleared.
					ctxtElem.removeAll(nodeMan);
					ctxtElem.clearStructCache();
				}
			}
		}	
	}
	
	/**
	 * Counts registered contexts, not structures, and reads the map without taking its lock.
	 */
	public int getSize(){
		return this.ctxtStrucCache.size();
	}
	
	/**
	 * Sums the element sizes under the map lock, so no context is added or removed while counting.
	 */
	public int getNumberOfStruct(){
		// Starts at zero, so an empty map yields 0.
		int nmbr = 0;
		if(this.ctxtStrucCache != null){
			synchronized (ctxtStrucCache){
				KwCtxtElem ctxtElem = null;
				Map.Entry entry = null;
				Set entrySet = this.ctxtStrucCache.entrySet();
				for(Iterator it = entrySet.iterator(); it.hasNext(); ) {
					entry = (Map.Entry) it.next();
					ctxtElem = (KwCtxtElem)entry.getValue();
					nmbr = nmbr + ctxtElem.getSize();
				}
			}
		}
		return nmbr;
	}
}
