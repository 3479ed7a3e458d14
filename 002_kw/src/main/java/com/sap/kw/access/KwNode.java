package com.sap.kw.access;

import java.util.Hashtable;
import java.util.Properties;

/**
 * An information object as the node manager holds it: class, id, the properties read from the backend
 * and the descriptions per language and context key.
 */
public class KwNode extends KwInfoObject {

  /** Property name to value, e.g. IWB_TECH_NAME or CREATED_AT. */
  private Properties properties = new Properties();

  /** Descriptions keyed by language and context key, see descKey. */
  private Hashtable<String, String> descriptions;

  public KwNode(String objClass, String objId) {
    // Starts with the smallest description capacity.
    this(objClass, objId, MIN_CTXT_CACHE_CAPACITY);
  }

  /**
   * @param initialDescCapacity initial capacity of the description table
   */
  public KwNode(String objClass, String objId, int initialDescCapacity) {
    super(objClass, objId);
    // A Hashtable takes no null values, so a null description makes addDescription throw.
    this.descriptions = new Hashtable<String, String>(initialDescCapacity);
  }

  /**
   * Merges the given properties into the node; a property already held is overwritten.
   */
  public void addProperties(Properties props) {
    this.properties.putAll(props);
  }

  /**
   * Stores the description for a language and a context key (KwContext.getContextKey); a
   * description stored before for the same pair is replaced.
   */
  public void addDescription(String language, String contextKey, String description) {
    this.descriptions.put(descKey(language, contextKey), description);
  }

  /**
   * @return the description for the language and context key, or null if none was stored
   */
  public String getDescription(String language, String contextKey) {
    return this.descriptions.get(descKey(language, contextKey));
  }

  /** The language has no blank, so the first blank separates it from the context key. */
  private static String descKey(String language, String contextKey) {
    // Concatenation turns null into "null", so a null language or key gives a key rather than an
    // error. Example: EN and K1 give "EN K1".
    return language + " " + contextKey;
  }
}
