package com.sap.kw.access;

import java.util.List;

/**
 * Read-Only class
 * Holds a list of KwNaviTrees together with the time of the last access in minutes.
 */
public class KwNaviTreeCache {

  private long lastAccess;
  private List kwNaviTree;

  public KwNaviTreeCache(List kwNavi) {
    // Null is rejected immediately, so getKwNaviTree never returns null.
    if (kwNavi == null) throw new NullPointerException("Empty navigation list");
    this.kwNaviTree = kwNavi;
    // Time is kept in whole minutes since the epoch, so an access at 59 seconds and one at 61
    // seconds get different values.
    this.lastAccess = System.currentTimeMillis()/60000;
  }

  public List getKwNaviTree() {
    // Every read refreshes the access time, even though the class otherwise exposes no setters.
    this.lastAccess = System.currentTimeMillis()/60000;
    return this.kwNaviTree;
  }

  public long getLastAccess() {
    return this.lastAccess;
  }
  
}
