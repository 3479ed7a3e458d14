package com.sap.kw.access;

/**
 * This class could be useful to store information objects in attributes.<br>
 */
public class KwInfoObject extends KwStatics { 

  /**
   * These hold the object's own class and id, while the folder fields refer to the containing
   * structure.
   */
  protected String objClass;
  protected String objId;

  /** these attributes are in general only useful for structures and informationobjects known to be allocated to structures */
  protected String objClassOfFolder;
  protected String objIdOfFolder;
  
  public KwInfoObject(String objClass, String objId) {
    this.objClass         = objClass;
    this.objId            = objId;
    this.objClassOfFolder = null;
    this.objIdOfFolder    = null;
  }
  
  /** can be useful to nest quite quickly */
  public KwInfoObject(String objClass, String objId, String objClassOfFolder, String objIdOfFolder) {
    this.objClass         = objClass;
    this.objId            = objId;
    this.objClassOfFolder = objClassOfFolder;
    this.objIdOfFolder    = objIdOfFolder;
  }

  /**
   * Resetting the object also clears the folder link, so call addFolderInfo again afterwards if it
   * is still needed.
   */
  public void setInfoObject(String objClass, String objId) {
    this.objClass         = objClass;
    this.objId            = objId;
    this.objClassOfFolder = null;
    this.objIdOfFolder    = null;
  }
  
  public void addFolderInfo(String objClassOfFolder, String objIdOfFolder) {
    this.objClassOfFolder = objClassOfFolder;
    this.objIdOfFolder    = objIdOfFolder;
  }

  public void resetInfoObject() {
    // The id fields become the inherited NIL value, while the folder fields become null; getters
    // therefore return different markers for the two.
    this.objClass         = NIL;
    this.objId            = NIL;
    this.objClassOfFolder = null;
    this.objIdOfFolder    = null;
  }
  
  public String getObjId() {
    return this.objId;
  }

  public String getObjClass() {
    return this.objClass;
  }
  
  public String getObjIdOfFolder() {
    return this.objIdOfFolder;
  }
  
  public String getObjClassOfFolder() {
    return this.objClassOfFolder;
  }

  @Override
  public String toString() {
    // Only the object's class and id are shown; folder information is left out of the string.
    return "{"+this.objClass+","+this.objId+"}";
  }


}
