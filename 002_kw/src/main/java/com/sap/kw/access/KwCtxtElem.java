/*
 * Caches KwNavigation structures by object id, each wrapped in a KwStrucCacheElem that records
 * whether it is an entry structure, plus a reference counter that callers raise and lower. remove
 * and removeAll walk every cached tree children-first and pass each object id to a KwNodeManager.
 * Neither of them empties the cache itself; clearStructCache does that.
 */
package com.sap.kw.access;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class KwCtxtElem extends KwStatics {

	private Hashtable strucCache = null;
	/**
	 * Only incrRefCount and decrRefCount change this, and decrRefCount does not stop at zero.
	 */
	private int refCount = 0; 	// initialize reference counter

public KwCtxtElem(int initialStrucCapacity) {
	strucCache = new Hashtable(initialStrucCapacity);
	}

public int getRefCount() {
	return refCount;
}
	
public int incrRefCount() {
	refCount++;
	return refCount;
}
		
public int decrRefCount() {
	refCount--;
	return refCount;
}

public int getActualCapacity() {
	return strucCache.size();
}
	
/**
 * Keyed by getObjId. The first structure stored for an id is kept, and a later put with the same
 * id is ignored, even with a different isEntry flag.
 */
public void putKwStruc(KwNavigation kwStruc, boolean isEntry) {
	String kwStrucKey = null;
	KwStrucCacheElem kwCacheElem = null;
	
	kwStrucKey = kwStruc.getObjId();
	kwCacheElem = (KwStrucCacheElem)strucCache.get(kwStrucKey);
	if (kwCacheElem == null) {
		kwCacheElem = new KwStrucCacheElem(kwStruc, isEntry);
		strucCache.put(kwStrucKey, kwCacheElem);
	}
}



public KwNavigation getKwStruc(String objId) {

	KwStrucCacheElem kwCacheElem = null;
	KwNavigation kwStruc = null;
	
	kwCacheElem = (KwStrucCacheElem)strucCache.get(objId);
	if (kwCacheElem != null) {
		kwStruc = kwCacheElem.get();
	}
	
	return kwStruc;
}




/**
 * Returns the first structure flagged as entry, in Hashtable enumeration order, or null if none is
 * flagged. With several flagged entries, which one is returned is not fixed.
 */
public KwNavigation getKwEntryStruc() {

	Enumeration strucCacheElems = null;
	KwStrucCacheElem kwCacheElem = null;
	KwNavigation kwStruc = null;
	
	strucCacheElems = strucCache.elements();
	while (strucCacheElems.hasMoreElements() && kwStruc == null) {
		kwCacheElem = (KwStrucCacheElem)strucCacheElems.nextElement();
		if (kwCacheElem.isEntryStruc()) {
			kwStruc = kwCacheElem.get();
		}
	}
	
	return kwStruc;
	
}


/**
 * Releases each node of every cached tree once through the node manager; the cache entries stay in
 * place.
 */
public void remove(KwNodeManager kwNodeMan) {

	Enumeration strucCacheElems = null;
	KwStrucCacheElem kwCacheElem = null;
	
	strucCacheElems = strucCache.elements();
	while (strucCacheElems.hasMoreElements()) {
		kwCacheElem = (KwStrucCacheElem)strucCacheElems.nextElement();
		releaseKwNodes(kwNodeMan, kwCacheElem.get());
	}
	
}



/**
 * Children are handled before the parent, so every descendant id reaches the node manager first.
 * An id that occurs several times in a tree is released once per occurrence.
 */
private void releaseKwNodes(KwNodeManager kwNodeMan, KwNavigation kwStruc) {
	
	if (kwStruc.hasChildren()) {
		List children = kwStruc.getChildren();
		int size = children.size();
		for (int i = 0; i < size; i++) {
			releaseKwNodes(kwNodeMan, (KwNavigation)children.get(i));
		}
	}
		
	kwNodeMan.release(kwStruc.getObjId());
}


/**
 * For each id in the cached trees, keeps calling release until the node manager returns false.
 */
public void removeAll(KwNodeManager kwNodeMan) {

	Enumeration strucCacheElems = null;
	KwStrucCacheElem kwCacheElem = null;
	
	strucCacheElems = strucCache.elements();
	while (strucCacheElems.hasMoreElements()) {
		kwCacheElem = (KwStrucCacheElem)strucCacheElems.nextElement();
		releaseKwNodesAll(kwNodeMan, kwCacheElem.get());
	}
	
}



private void releaseKwNodesAll(KwNodeManager kwNodeMan, KwNavigation kwStruc) {
	
	if (kwStruc.hasChildren()) {
		List children = kwStruc.getChildren();
		int size = children.size();
		for (int i = 0; i < size; i++) {
			releaseKwNodesAll(kwNodeMan, (KwNavigation)children.get(i));
		}
	}
		
	// release until the node manager holds no more references
	while (kwNodeMan.release(kwStruc.getObjId())) {
	}
}



public void clearStructCache() {
	strucCache.clear();
}


public int getSize() {
	return strucCache.size();
}




}
