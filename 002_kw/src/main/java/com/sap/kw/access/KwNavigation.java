package com.sap.kw.access;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a navigation structure: an information object with its parent, its ordered children
 * and a sequence number that identifies it within the loaded structure.
 */
public class KwNavigation extends KwNode {

  private KwNavigation parent;
  private List<KwNavigation> children = new ArrayList<KwNavigation>();
  /**
   * Not checked for being unique; with duplicates, getKwNode(int) returns the first one depth
   * first.
   */
  private int seqNumber;

  /**
   * The node is not added to the parent; the caller adds it with parent.addChild.
   *
   * @param parent the parent node, null for the top node
   * @param seqNumber sequence number within the structure
   */
  public KwNavigation(String objClass, String objId, KwNavigation parent, int seqNumber) {
    // The parent is only remembered here. Until parent.addChild, the node is missing from its
    // parent's children, so getNextNode and getPrevNode of that node find no position for it among
    // them.
    super(objClass, objId);
    this.parent = parent;
    this.seqNumber = seqNumber;
  }

  /** Appends the child behind the children added before. */
  public void addChild(KwNavigation child) {
    this.children.add(child);
  }

  /** Removes the first child with this object id, if there is one. */
  public void removeChild(String objId) {
    for (int i = 0; i < this.children.size(); i++) {
      // objId must not be null. Only the first match is removed, and the removed child still names
      // this node as parent.
      if (objId.equals(this.children.get(i).getObjId())) {
        this.children.remove(i);
        return;
      }
    }
  }

  /** The children in structure order; an empty list if there are none. */
  public List<KwNavigation> getChildren() {
    // The list itself, not a copy: changes the caller makes change the tree.
    return this.children;
  }

  public boolean hasChildren() {
    return !this.children.isEmpty();
  }

  public KwNavigation getParent() {
    return this.parent;
  }

  /** @return the first child, or null */
  public KwNavigation getFirstChild() {
    return this.children.isEmpty() ? null : this.children.get(0);
  }

  /** @return the child added last, or null */
  public KwNavigation getLastChild() {
    return this.children.isEmpty() ? null : this.children.get(this.children.size() - 1);
  }

  public int getSeqNumber() {
    return this.seqNumber;
  }

  /**
   * Searches this node and its subtree depth first.
   *
   * @return the first node with this object id, or null
   */
  public KwNavigation getKwNode(String objId) {
    if (objId.equals(getObjId())) {
      return this;
    }
    for (int i = 0; i < this.children.size(); i++) {
      KwNavigation found = this.children.get(i).getKwNode(objId);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Searches this node and its subtree depth first.
   *
   * @return the first node with this sequence number, or null
   */
  public KwNavigation getKwNode(int seqNumber) {
    if (this.seqNumber == seqNumber) {
      return this;
    }
    for (int i = 0; i < this.children.size(); i++) {
      KwNavigation found = this.children.get(i).getKwNode(seqNumber);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * The highest sequence number of the whole tree this node belongs to, so that nodes added later
   * can get new numbers above it.
   */
  public int getMaxSeqNum() {
    KwNavigation top = this;
    // Climbs to the top first, so the maximum covers the whole tree, not only this subtree.
    while (top.parent != null) {
      top = top.parent;
    }
    return top.getMaxSeqNumOfSubtree();
  }

  private int getMaxSeqNumOfSubtree() {
    int max = this.seqNumber;
    for (int i = 0; i < this.children.size(); i++) {
      int childMax = this.children.get(i).getMaxSeqNumOfSubtree();
      if (childMax > max) {
        max = childMax;
      }
    }
    return max;
  }

  /**
   * The next node in reading order (a node before its children, children in order).
   *
   * @return the next node, or null after the last node of the tree
   */
  public KwNavigation getNextNode() {
    if (!this.children.isEmpty()) {
      return this.children.get(0);
    }
    KwNavigation node = this;
    while (node.parent != null) {
      List<KwNavigation> siblings = node.parent.children;
      // indexOf finds the node among its siblings; -1 (not listed) makes the first sibling next.
      // Example: in A(B(C), D), C has no children and no later sibling, so the walk goes up to B
      // and returns D.
      int pos = siblings.indexOf(node);
      if (pos + 1 < siblings.size()) {
        return siblings.get(pos + 1);
      }
      node = node.parent;
    }
    return null;
  }

  /**
   * The previous node in reading order: the last node below the previous sibling, or the parent.
   *
   * @return the previous node, or null for the top node
   */
  public KwNavigation getPrevNode() {
    if (this.parent == null) {
      return null;
    }
    List<KwNavigation> siblings = this.parent.children;
    int pos = siblings.indexOf(this);
    // Position 0 makes the parent the previous node, and so does -1, a node its parent does not
    // list.
    if (pos <= 0) {
      return this.parent;
    }
    KwNavigation node = siblings.get(pos - 1);
    // Descends to the last child again and again. Example: in A(B(C), D), the node before D is C,
    // not B.
    while (!node.children.isEmpty()) {
      node = node.getLastChild();
    }
    return node;
  }

  /**
   * The node itself and its ancestors up to the top node, nearest first.
   */
  public List<KwNavigation> getPath() {
    List<KwNavigation> path = new ArrayList<KwNavigation>();
    // Nearest first: for C in A(B(C)) the path is C, B, A.
    for (KwNavigation node = this; node != null; node = node.parent) {
      path.add(node);
    }
    return path;
  }
}
