/*
 * Walks the navigation tree in one anonymous browser: home, a new tree, opening and closing nodes
 * by _SEQNUM, a selected node, and the tree in another language. The steps build on each other,
 * since the tree's open nodes and the last structure shown stay in the session. The final check
 * expects the German tree from the step before it.
 */
package com.sap.kw;

import static org.junit.Assert.*;

import org.junit.Test;

/** The navigation tree: home, new navigation, opening and closing nodes, descriptions per language. */
public class NavigationJobsTest {

  private static final String NAV = "_SCLASS=IWB_STRUCT&_SLOIO=70B00000000000000000000000000001";

  @Test
  public void treeShowsStructuresAndOpensAndClosesNodes() throws Exception {
    WebApp.Browser b = new WebApp.Browser();
    // Home lists the structures to start from as newNavigation links.
    String page = b.get("/SAPIKS2/topNavigation.sap").body();
    assertTrue(page, page.contains("<h1>Welcome</h1>")
        && page.contains("newNavigation.sap?_SCLASS=IWB_STRUCT&amp;_SLOIO=B1000000000000000000000000000001"));
    page = b.get("/SAPIKS2/newNavigation.sap?" + NAV).body();
    // the folder stands for its structures that have IWB_LEVEL
    assertTrue(page, page.contains("<h1>Start</h1>") && page.contains(">Chapter</a>")
        && page.contains(">Sub structure</a>"));
    assertFalse(page.contains("Hidden structure") || page.contains(">Section</a>"));
    // Node 2 holds Section: open shows it and close hides it, while open all and close all from
    // node 0 do the same for the whole tree.
    assertTrue(b.get("/SAPIKS2/navTreeOpen.sap?" + NAV + "&_SEQNUM=2").body().contains(">Section</a>"));
    assertFalse(b.get("/SAPIKS2/navTreeClose.sap?" + NAV + "&_SEQNUM=2").body().contains(">Section</a>"));
    assertTrue(b.get("/SAPIKS2/navTreeOpenAll.sap?" + NAV + "&_SEQNUM=0").body().contains(">Section</a>"));
    assertFalse(b.get("/SAPIKS2/navTreeCloseAll.sap?" + NAV + "&_SEQNUM=0").body().contains(">Section</a>"));
    // Selecting node 3 marks Section and shows its page.
    page = b.get("/SAPIKS2/newNavigation.sap?" + NAV + "&_SEQNUM=3").body();
    assertTrue(page, page.contains("<strong>Section</strong>") && page.contains("<h1>Course overview</h1>"));
    // LANGUAGE and RELEASE in the request switch the tree to the German descriptions.
    page = b.get("/SAPIKS2/newNavigation.sap?" + NAV + "&LANGUAGE=DE&RELEASE=46D").body();
    assertTrue(page, page.contains("<h1>Anfang</h1>") && page.contains(">Kapitel</a>")
        && page.contains(">Unterstruktur</a>"));
    // a structure that does not exist leaves the last one shown
    page = b.get("/SAPIKS2/newNavigation.sap?_SCLASS=IWB_STRUCT&_SLOIO=70B00000000000000000000000000099").body();
    assertTrue(page, page.contains("<h1>Anfang</h1>"));
  }
}
