/*
 * Checks the reference count and the description store of KwNodeManager. Each insert of an id adds
 * a reference and each release drops one, returning false once no node is left. The last release
 * also removes the descriptions bound to a context. Descriptions set per language through a
 * Properties object answer for any context and remain after the node is gone.
 */
package com.sap.kw.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class KwNodeManagerTest {

  @Test
  public void referenceCounting() {
    KwNodeManager nodeMan = new KwNodeManager(0, 0);
    nodeMan.insert("TOPIC", "A");
    nodeMan.insert("TOPIC", "A");
    nodeMan.setDescription("A", "EN", "CTX", "Topic A");
    // Two inserts give two references, so the first release keeps both node and description.
    assertTrue(nodeMan.release("A"));
    assertEquals("TOPIC", nodeMan.getKwNode("A").getObjClass());
    assertEquals("Topic A", nodeMan.getDescription("A", "EN", "CTX"));
    assertTrue(nodeMan.release("A"));
    assertNull(nodeMan.getKwNode("A"));
    assertNull(nodeMan.getDescription("A", "EN", "CTX"));
    assertFalse(nodeMan.release("A"));
    assertFalse(nodeMan.release("unknown"));

    // as KwCtxtElem.releaseKwNodesAll does
    nodeMan.insert("TOPIC", "B");
    nodeMan.insert("TOPIC", "B");
    nodeMan.insert("TOPIC", "B");
    // Three inserts need three releases; the fourth returns false and ends the empty loop.
    while (nodeMan.release("B")) {
    }
    assertNull(nodeMan.getKwNode("B"));
  }

  @Test
  public void descriptionLookup() {
    KwNodeManager nodeMan = new KwNodeManager(0, 0);
    nodeMan.insert("TOPIC", "A");
    nodeMan.setDescription("A", "EN", "CTX1", "one");
    assertEquals("one", nodeMan.getDescription("A", "EN", "CTX1"));
    // A description is bound to both language and context, so changing either one gives null.
    assertNull(nodeMan.getDescription("A", "EN", "CTX2"));
    assertNull(nodeMan.getDescription("A", "DE", "CTX1"));

    // descriptions per language only hold for every context and outlive the node
    nodeMan.insert("IWB0NOD", "kwFav");
    Properties desc = new Properties();
    desc.setProperty("DE", "Favoriten");
    desc.setProperty("EN", "Favorites");
    nodeMan.setDescription("kwFav", desc);
    assertEquals("Favoriten", nodeMan.getDescription("kwFav", "DE", "CTX1"));
    assertEquals("Favorites", nodeMan.getDescription("kwFav", "EN", "CTX2"));
    assertNull(nodeMan.getDescription("kwFav", "FR", "CTX1"));
    // A description for one language and context wins over the per-language text for that pair
    // only.
    nodeMan.setDescription("kwFav", "EN", "CTX1", "Own favorites");
    assertEquals("Own favorites", nodeMan.getDescription("kwFav", "EN", "CTX1"));
    nodeMan.release("kwFav");
    // With a single insert, one release drops the node; the context description goes with it and
    // the per-language text shows again.
    assertEquals("Favorites", nodeMan.getDescription("kwFav", "EN", "CTX1"));
    assertNotNull(nodeMan.getDescription("kwFav", "DE", "CTX2"));
  }
}
