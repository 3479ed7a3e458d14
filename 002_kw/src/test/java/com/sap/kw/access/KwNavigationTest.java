/*
 * Builds a small tree from tab-separated rows through the KwGetData reader, called by reflection,
 * and checks what the resulting KwNavigation nodes give back: children per level, lookups by id
 * and by sequence number, paths, reading order in both directions and removal of a subtree. A
 * fresh tree is built before each test, so removeChild in one test cannot affect the others. The
 * KwNodeManager passed to the reader collects the descriptions taken from the rows.
 */
package com.sap.kw.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A KW Net structure is read into a tree by KwGetData.addChildrenKWNET: row 0 is the header, row 1
 * the root, the children follow from row 2 with their level, and each node's sequence number is
 * its row index.
 */
public class KwNavigationTest {

  /**
   * Columns are level, class, id, four empty fields and the description. The level picks the
   * parent, so A2x (level 4) hangs under A2 and B1 under B. Sequence numbers follow the index: A
   * is 2, A2x is 5, C is 8.
   */
  private static final String[] ROWS = {
      "HDR\t\tUTF-8",
      "1\tSTRUC\tR\t\t\t\tRoot",
      "2\tTOPIC\tA\t\t\t\tA",
      "3\tTOPIC\tA1\t\t\t\tA1",
      "3\tTOPIC\tA2\t\t\t\tA2",
      "4\tTOPIC\tA2x\t\t\t\tA2x",
      "2\tTOPIC\tB\t\t\t\tB",
      "3\tFOLDER\tB1\t\t\t\tB1",
      "2\tTOPIC\tC\t\t\t\tC" };

  private KwNavigation struc;
  private KwNavigation root;
  private KwNodeManager nodeMan;

  @Before
  public void buildTree() throws Exception {
    // Each row becomes an item element holding one FIELD named LINE with the raw text, the shape
    // of table rows in the function document.
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    List<Element> items = new ArrayList<Element>();
    for (int i = 0; i < ROWS.length; i++) {
      Element item = doc.createElement("item");
      Element field = doc.createElement("FIELD");
      field.setAttribute("NAME", "LINE");
      field.appendChild(doc.createTextNode(ROWS[i]));
      item.appendChild(field);
      items.add(item);
    }
    nodeMan = new KwNodeManager(0, 0);
    // as KwGetData.getStructureKWNET does before it adds the children
    struc = new KwNavigation("STRUC", "R", null, -1);
    // The root gets sequence number 0, not 1, so no node carries 1. struc, with -1, sits above it
    // and shares its class and id.
    root = new KwNavigation("STRUC", "R", struc, 0);
    struc.addChild(root);
    // The reader is looked up by its full parameter list and made accessible so the call works
    // whatever its access modifier. Passing null as target only works for a static method.
    Method addChildren = KwGetData.class.getDeclaredMethod("addChildrenKWNET", List.class, int.class, KwNavigation.class,
        int.class, KwNodeManager.class, KwObjectClass.class, String.class, String.class);
    addChildren.setAccessible(true);
    // Reading starts at row 2, below root, with a null object class. EN and CTX become the
    // language and context under which the descriptions are stored.
    addChildren.invoke(null, items, 2, root, 2, nodeMan, null, "EN", "CTX");
  }

  private static List<String> ids(List<?> nodes) {
    List<String> ids = new ArrayList<String>();
    for (int i = 0; i < nodes.size(); i++) {
      ids.add(((KwNavigation) nodes.get(i)).getObjId());
    }
    return ids;
  }

  @Test
  public void levelsAndSearch() {
    assertEquals(List.of("A", "B", "C"), ids(root.getChildren()));
    assertEquals(List.of("A1", "A2"), ids(root.getKwNode("A").getChildren()));
    // The path runs upward from A2x (sequence 5); R appears twice because both root and struc
    // carry id R.
    assertEquals(List.of("A2x", "A2", "A", "R", "R"), ids(struc.getKwNode(5).getPath()));
    assertSame(struc.getKwNode("B1"), struc.getKwNode(7));
    assertSame(root, struc.getKwNode(0));
    assertNull(struc.getKwNode("X"));
    // Sequence 1 is absent because the root was built with 0.
    assertNull(struc.getKwNode(1));
    // Asked of A1, the answer is still 8, the highest sequence number in the tree.
    assertEquals(8, struc.getKwNode(3).getMaxSeqNum());
    assertEquals("A2x", nodeMan.getDescription("A2x", "EN", "CTX"));
  }

  @Test
  public void readingOrder() {
    // Pre-order of the tree: struc, root, then the rows in order, with 1 missing.
    int[] order = { -1, 0, 2, 3, 4, 5, 6, 7, 8 };
    KwNavigation node = struc;
    KwNavigation last = null;
    for (int i = 0; i < order.length; i++) {
      assertEquals(order[i], node.getSeqNumber());
      last = node;
      node = node.getNextNode();
    }
    assertNull(node);
    node = last;
    // Walks back from C, the last node reached, to struc, whose getPrevNode ends the walk with
    // null.
    for (int i = order.length - 1; i >= 0; i--) {
      assertEquals(order[i], node.getSeqNumber());
      node = node.getPrevNode();
    }
    assertNull(node);
  }

  @Test
  public void removeChild() {
    // Removing B drops B1 with it and joins the reading order so A2x and C become neighbours.
    root.removeChild("B");
    assertEquals(List.of("A", "C"), ids(root.getChildren()));
    assertEquals("C", struc.getKwNode(5).getNextNode().getObjId());
    assertEquals("A2x", root.getKwNode("C").getPrevNode().getObjId());
    assertNull(root.getKwNode("B1"));
  }
}
