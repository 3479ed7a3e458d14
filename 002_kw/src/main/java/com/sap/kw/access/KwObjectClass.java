package com.sap.kw.access;

import com.sap.kw.basics.XmlR3Func;
import com.sap.mw.jco.JCO;

import java.security.GeneralSecurityException;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Cache of the object classes: type, area and flags of each class, read once with
 * SDOK_CLASS_PROPERTIES_GET.
 * <p>
 * The methods with the class name only answer from the cache and throw NullPointerException for a
 * class that is not cached yet; the callers then use the methods with client and pool name, which
 * read the class from the backend if needed.
 */
public class KwObjectClass extends KwStatics {

  /** Class properties read from the backend. */
  private static final String DOCUMENT_SPACE = "DOCUMENT_SPACE";
  /**
   * These names are matched exactly, with equals, against the NAME of each returned row. Rows with
   * any other name are ignored.
   */
  private static final String IWB_CLASS_TYPE = "IWB_CLASS_TYPE";
  private static final String IWB_DIRECTORY = "IWB_DIRECTORY";
  private static final String IWB_XML_CONTENT = "IWB_XML_CONTENT";
  private static final String IWB_WEB_AUTHORING = "IWB_WEB_AUTHORING";

  /** Values of IWB_CLASS_TYPE; 5 is a node class such as IWB0NOD, 0 or none an unknown class. */
  private static final int TYPE_ENTRY = 1;
  private static final int TYPE_STRUCT = 2;
  private static final int TYPE_FOLDER = 3;
  private static final int TYPE_TOPIC = 4;

  /** Class name to its data. */
  private Hashtable<String, ClassData> classes = new Hashtable<String, ClassData>();

  /** The data of one class; a class unknown to the backend keeps the defaults. */
  private static class ClassData {
    /**
     * A class whose answer lacks a property keeps these defaults. The data is cached like any
     * other, so such a class is not read again.
     */
    int type = 0;
    String areaName = null;
    boolean directory = false;
    boolean xmlContent = false;
    boolean webAuthoring = false;
  }

  /** Entry structure class. */
  public boolean isEntry(String objClass) {
    // Throws NullPointerException until a method taking client and pool name has loaded this
    // class.
    return getCached(objClass).type == TYPE_ENTRY;
  }

  public boolean isEntry(String objClass, JCO.Client jcoClient, String poolName) throws GeneralSecurityException {
    return get(objClass, jcoClient, poolName).type == TYPE_ENTRY;
  }

  /** Structure class, the entry structure class included. */
  public boolean isStruct(String objClass) {
    return isStruct(getCached(objClass));
  }

  public boolean isStruct(String objClass, JCO.Client jcoClient, String poolName) throws GeneralSecurityException {
    return isStruct(get(objClass, jcoClient, poolName));
  }

  private static boolean isStruct(ClassData data) {
    // Type 1 counts here too, so isStruct is true for every class for which isEntry is true.
    return data.type == TYPE_ENTRY || data.type == TYPE_STRUCT;
  }

  /** Folder class; a folder stands for the structures it contains. */
  public boolean isFolder(String objClass) {
    return getCached(objClass).type == TYPE_FOLDER;
  }

  public boolean isFolder(String objClass, JCO.Client jcoClient, String poolName) throws GeneralSecurityException {
    return get(objClass, jcoClient, poolName).type == TYPE_FOLDER;
  }

  /** Topic (information object) class. */
  public boolean isTopic(String objClass) {
    return getCached(objClass).type == TYPE_TOPIC;
  }

  public boolean isTopic(String objClass, JCO.Client jcoClient, String poolName) throws GeneralSecurityException {
    return get(objClass, jcoClient, poolName).type == TYPE_TOPIC;
  }

  /** Class used as directory. */
  public boolean isDirectory(String objClass) {
    return getCached(objClass).directory;
  }

  public boolean isDirectory(String objClass, JCO.Client jcoClient, String poolName) throws GeneralSecurityException {
    return get(objClass, jcoClient, poolName).directory;
  }

  /** Class with XML content. */
  public boolean hasXmlContent(String objClass) {
    return getCached(objClass).xmlContent;
  }

  public boolean hasXmlContent(String objClass, JCO.Client jcoClient, String poolName) throws GeneralSecurityException {
    return get(objClass, jcoClient, poolName).xmlContent;
  }

  /** Class whose objects can be edited by web authoring. */
  public boolean supportsWebAuthoring(String objClass) {
    return getCached(objClass).webAuthoring;
  }

  public boolean supportsWebAuthoring(String objClass, JCO.Client jcoClient, String poolName) throws GeneralSecurityException {
    return get(objClass, jcoClient, poolName).webAuthoring;
  }

  /**
   * @return the type code of the class (IWB_CLASS_TYPE), 0 if unknown
   */
  public int getClassType(String objClass, JCO.Client jcoClient, String poolName) throws GeneralSecurityException {
    return get(objClass, jcoClient, poolName).type;
  }

  /**
   * @return the area (DOCUMENT_SPACE) of the class, or null
   */
  public String getAreaName(String objClass, JCO.Client jcoClient, String poolName) throws GeneralSecurityException {
    return get(objClass, jcoClient, poolName).areaName;
  }

  /**
   * @throws NullPointerException if the class is not cached yet or is null
   */
  private ClassData getCached(String objClass) {
    ClassData data = this.classes.get(objClass);
    if (data == null) {
      throw new NullPointerException("KwObjectClass: class not cached: " + objClass);
    }
    return data;
  }

  /**
   * Returns the cached data of the class; a class not cached yet is read from the backend and cached.
   */
  private ClassData get(String objClass, JCO.Client jcoClient, String poolName) throws GeneralSecurityException {
    // Hashtable rejects a null key, so a null class throws NullPointerException here.
    ClassData data = this.classes.get(objClass);
    if (data == null) {
      // load runs before put, so a call that throws caches nothing and the next call reads the
      // class again.
      data = load(objClass, jcoClient, poolName);
      this.classes.put(objClass, data);
    }
    return data;
  }

  private static ClassData load(String objClass, JCO.Client jcoClient, String poolName) throws GeneralSecurityException {
    ClassData data = new ClassData();
    XmlR3Func r3Func = new XmlR3Func(poolName, jcoClient, SDOK_CLASS_PROPERTIES_GET);
    r3Func.setValueInInput(CLASS, objClass);
    r3Func.execFunc(jcoClient);

    // getElementsByTagName also finds items nested at any depth below the table.
    Element table = r3Func.getTableElement(PROPERTIES);
    NodeList nl = table.getElementsByTagName("item");
    int size = nl.getLength();
    for (int i = 0; i < size; i++) {
      Element item = (Element) nl.item(i);
      String propName = r3Func.getValueAsString(item, NAME);
      String propValue = r3Func.getValueAsString(item, VALUE);
      // If a property appears in more than one row, the later row wins.
      if (IWB_CLASS_TYPE.equals(propName)) {
        // A blank value leaves the type at 0. A value that is not a number throws
        // NumberFormatException out of load.
        if (propValue != null && propValue.trim().length() > 0) {
          data.type = Integer.parseInt(propValue.trim());
        }
      } else if (DOCUMENT_SPACE.equals(propName)) {
        // Kept as returned, untrimmed, so it may be null or empty.
        data.areaName = propValue;
      } else if (IWB_DIRECTORY.equals(propName)) {
        // Matched ignoring case; null or any other value gives false.
        data.directory = FLAG_ON.equalsIgnoreCase(propValue);
      } else if (IWB_XML_CONTENT.equals(propName)) {
        data.xmlContent = FLAG_ON.equalsIgnoreCase(propValue);
      } else if (IWB_WEB_AUTHORING.equals(propName)) {
        data.webAuthoring = FLAG_ON.equalsIgnoreCase(propValue);
      }
    }
    return data;
  }
}
