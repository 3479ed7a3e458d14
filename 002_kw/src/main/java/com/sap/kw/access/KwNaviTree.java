package com.sap.kw.access;

/**
 * This class holds the structure definitions but inherits from KwInfoObject.<br>
 * This means, it stores identifiers of folders and information objects which are nested.
 * It also stores the information about sequence and depth in the tree.
 * @see KwInfoObject
 */
public class KwNaviTree extends KwInfoObject { 

  private int depth;
  private int seqNum;
  private boolean hasChildren;
  private boolean isStruct;
  private boolean isOpen;

  public KwNaviTree(String objClass, String objId, 
                    String objClassOfFolder, String objIdOfFolder,
                    int seqNum, int depth, boolean isOpen, boolean isStruct, boolean hasChildren) {
    // The folder arguments name the parent structure of this entry in the tree.
    super(objClass, objId, objClassOfFolder, objIdOfFolder);
    this.seqNum = seqNum;
    this.depth = depth;
    this.hasChildren = hasChildren;
    this.isOpen = isOpen;
    this.isStruct = isStruct;
  }
  
  public KwNaviTree(String objClass, String objId, String objClassOfFolder, String objIdOfFolder,
                    int seqNum, int depth) {
    // This shorter form builds a closed leaf entry that is not a structure and has no children.
    super(objClass, objId, objClassOfFolder, objIdOfFolder);
    this.seqNum = seqNum;
    this.depth = depth;
    this.hasChildren = false;
    this.isOpen = false;
    this.isStruct = false;
  }

  /**
   * The sequence in the list. The first would be 0.
   * This number does not describe the order within a structure, nor the depth.
   */
  public int getSeqNum() {
    // This is the position in the flattened list, counted from 0, and is kept separate from depth.
    return this.seqNum;
  }

  /**
   * The structure depth. The top level would be 0.
   * This number does not describe the sequence within a depth layer.
   */
  public int getDepth() {
    return this.depth;
  }
  
  public boolean isOpen() {
    return this.isOpen;
  }

  public boolean isStruct() {
    return this.isStruct;
  }
  
  /**
   * Only the open flag changes here, while hasChildren stays fixed from the constructor.
   */
  public void open() {
    this.isOpen = true;
  }

  public void close() {
    this.isOpen = false;
  }

  public boolean hasChildren() {
    return this.hasChildren;
  }


}
