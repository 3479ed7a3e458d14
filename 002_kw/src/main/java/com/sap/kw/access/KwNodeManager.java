package com.sap.kw.access;

import com.sap.mw.jco.JCO;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Registry of the nodes of all loaded structures, keyed by object id. Every insert of an id counts
 * one reference and every release drops one; the node and its descriptions are removed with the
 * last reference. Descriptions given per language only (favorites, areas) are kept apart from the
 * nodes and hold for every context.
 */
public class KwNodeManager extends KwStatics {

  /** Object id to node. */
  private Hashtable<String, KwNode> nodes;
  /** Object id to number of references. */
  private Hashtable<String, Integer> refCounts;
  /** Object id to descriptions keyed by language, valid for every context. */
  private Hashtable<String, Properties> descsByLanguage = new Hashtable<String, Properties>();
  private int initialDescCapacity;

  /**
   * Both capacities are raised to MIN_SCACHE_CAPACITY and MIN_CTXT_CACHE_CAPACITY when smaller,
   * so passing 0 gives the minimum.
   *
   * @param pInitialNodeCapacity initial capacity of the node table
   * @param pInitialDescCapacity initial capacity of the description table of each node
   */
  public KwNodeManager(int pInitialNodeCapacity, int pInitialDescCapacity) {
    int lInitialNodeCapacity = pInitialNodeCapacity;
    // E.g. passing 0 gives MIN_SCACHE_CAPACITY.
    if (lInitialNodeCapacity < MIN_SCACHE_CAPACITY) {
      lInitialNodeCapacity = MIN_SCACHE_CAPACITY;
    }
    this.initialDescCapacity = pInitialDescCapacity;
    if (this.initialDescCapacity < MIN_CTXT_CACHE_CAPACITY) {
      this.initialDescCapacity = MIN_CTXT_CACHE_CAPACITY;
    }
    this.nodes = new Hashtable<String, KwNode>(lInitialNodeCapacity);
    this.refCounts = new Hashtable<String, Integer>(lInitialNodeCapacity);
  }

  /**
   * Registers a node for the object, or counts one more reference if it is registered already;
   * the class given first is kept.
   */
  public synchronized void insert(String objClass, String objId) {
    // Synchronized so that reading the count and writing it back are one step. The other methods
    // rely only on Hashtable's per-call locking.
    Integer count = this.refCounts.get(objId);
    if (count == null) {
      // Only the first insert creates the node; later inserts with another class only raise the
      // count.
      this.nodes.put(objId, new KwNode(objClass, objId, this.initialDescCapacity));
      this.refCounts.put(objId, Integer.valueOf(1));
    } else {
      this.refCounts.put(objId, Integer.valueOf(count.intValue() + 1));
    }
  }

  /**
   * Drops one reference; the node is removed with its last reference.
   *
   * @return true if a reference was dropped, false if the id is not registered
   */
  public synchronized boolean release(String objId) {
    Integer count = this.refCounts.get(objId);
    if (count == null) {
      return false;
    }
    if (count.intValue() > 1) {
      this.refCounts.put(objId, Integer.valueOf(count.intValue() - 1));
    } else {
      // Removed from both tables, so a later insert starts again at 1 with no descriptions. The
      // descriptions by language are kept.
      this.refCounts.remove(objId);
      this.nodes.remove(objId);
    }
    return true;
  }

  /** @return the registered node, or null */
  public KwNode getKwNode(String objId) {
    return this.nodes.get(objId);
  }

  /**
   * @return the description of the object for the language and context key; if there is none,
   *         the description for the language alone; null if neither is known
   */
  public String getDescription(String objId, String language, String contextKey) {
    String desc = null;
    KwNode node = this.nodes.get(objId);
    if (node != null) {
      desc = node.getDescription(language, contextKey);
    }
    // The description for the context wins, and the language-only one is only a fallback.
    if (desc == null) {
      Properties descs = this.descsByLanguage.get(objId);
      if (descs != null) {
        desc = descs.getProperty(language);
      }
    }
    return desc;
  }

  /**
   * Stores the description of a registered node for a language and context key; nothing is stored
   * for an id that is not registered.
   */
  public void setDescription(String objId, String language, String contextKey, String description) {
    // An id that is not registered is ignored without notice.
    KwNode node = this.nodes.get(objId);
    if (node != null) {
      node.addDescription(language, contextKey, description);
    }
  }

  /**
   * Stores descriptions keyed by language that hold for every context, e.g. of the favorites or
   * the areas; they stay when the node is released.
   */
  public void setDescription(String objId, Properties descByLanguage) {
    // Replaces all language descriptions of the id at once; release never removes them. A null
    // Properties makes the Hashtable throw.
    this.descsByLanguage.put(objId, descByLanguage);
  }

  /**
   * Loads the description of a registered node from the backend in each of the languages, for the
   * context of the user.
   */
  public void setDescription(KwProperties props, JCO.Client jcoClient, KwUser kwUser, String objId, List languages, String poolName)
      throws GeneralSecurityException {
    // A single id goes through the list variant, so both share one backend call.
    List<String> objIds = new ArrayList<String>(1);
    objIds.add(objId);
    setDescription(props, jcoClient, kwUser, objIds, languages, poolName);
  }

  /**
   * Loads the descriptions of the registered nodes among the object ids from the backend in each of the
   * languages, for the context of the user.
   */
  public void setDescription(KwProperties props, JCO.Client jcoClient, KwUser kwUser, List objIds, List languages, String poolName)
      throws GeneralSecurityException {
    List<KwNode> kwNodes = new ArrayList<KwNode>(objIds.size());
    for (int i = 0; i < objIds.size(); i++) {
      // Ids that are not registered are skipped. The raw list must hold Strings.
      KwNode node = this.nodes.get((String) objIds.get(i));
      if (node != null) {
        kwNodes.add(node);
      }
    }
    // No backend call when none of the ids is registered.
    if (!kwNodes.isEmpty()) {
      props.getDescription(kwNodes, languages, jcoClient, kwUser.getContext(), poolName);
    }
  }
}
