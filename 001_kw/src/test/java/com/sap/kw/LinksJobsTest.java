/*
 * Sends requests to the /KW/ and old help paths served next to /SAPIKS2 and checks where they
 * redirect. A class~id link goes to component_get, a structure with an object goes to the
 * logonFromUrl deep link, and ~KWSYM~ symbols go to fixed pages with the query kept. location()
 * insists on a 302 and returns its target.
 */
package com.sap.kw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

/** The link redirectors of 003_links, in the same server as /SAPIKS2. */
public class LinksJobsTest {

  private static final String HTML = "IWB1DOC~A1000000000000000000000000000001";
  private static final String STRUCT = "IWB0ENTRY~E0000000000000000000000000000001";

  private static String location(HttpResponse<String> r) {
    assertEquals(302, r.statusCode());
    return r.headers().firstValue("Location").get();
  }

  @Test
  public void kwLinkLeadsToTheComponentAndTheStructureLinkToTheDeepLink() throws Exception {
    WebApp.Browser browser = new WebApp.Browser();
    // The path is split at the tilde into _CLASS and _LOIO, and the query is appended after them.
    String component = location(browser.get("/KW/" + HTML + "?LANGUAGE=EN"));
    assertTrue(component, component.endsWith(
        "/SAPIKS2/component_get.sap?_CLASS=IWB1DOC&_LOIO=A1000000000000000000000000000001&LANGUAGE=EN"));
    // The same browser then follows the target, which must show the page.
    HttpResponse<String> shown = browser.get(component);
    assertEquals(200, shown.statusCode());
    assertTrue(shown.body().contains("Welcome"));

    // Two segments, structure then object, become _SCLASS and _SLOIO followed by _CLASS and _LOIO.
    String deepLink = location(browser.get("/KW/" + STRUCT + "/" + HTML));
    assertTrue(deepLink, deepLink.endsWith("/SAPIKS2/logonFromUrl.sap?_SCLASS=IWB0ENTRY&_SLOIO="
        + "E0000000000000000000000000000001&_CLASS=IWB1DOC&_LOIO=A1000000000000000000000000000001"));
    // The deep link itself redirects on into contentShow.
    assertTrue(location(browser.get(deepLink)).contains("contentShow.sap?"));
  }

  @Test
  public void symbolsReachTheirPagesWithTheQuery() throws Exception {
    WebApp.Browser browser = new WebApp.Browser();
    // Only the query is carried over; the symbol alone picks the page.
    assertTrue(location(browser.get("/KW/~KWSYM~STRUCT?A=1")).endsWith("/SAPIKS2/topNavigation.sap?A=1"));
    assertTrue(location(browser.get("/KW/~KWSYM~SEARCH")).endsWith("/SAPIKS2/search.sap"));
    assertTrue(location(browser.get("/KW/~KWSYM~PROPS?" + "_CLASS=X")).endsWith("/SAPIKS2/showAttributes.sap?_CLASS=X"));
    assertTrue(location(browser.get("/KW/~KWSYM~CREATE")).endsWith("/SAPIKS2/selectClass.sap"));
  }

  @Test
  public void unreadablePathFails() throws Exception {
    // Three class~id segments can't be read and give a 500 with a message, not a redirect.
    HttpResponse<String> r = new WebApp.Browser().get("/KW/A~1/B~2/C~3");
    assertEquals(500, r.statusCode());
    assertTrue(r.body().contains("Request cannot be interpreted"));
  }

  @Test
  public void oldHelpLinksAndOldAddresses() throws Exception {
    WebApp.Browser browser = new WebApp.Browser();
    // The old structure link answers with a refresh page instead of a 302 and adds the structure
    // class IWB_STRUCT.
    HttpResponse<String> refresh = browser.get("/SAPIrExtHelp/iwb_struct.asp?_SLOIO=X1");
    assertTrue(refresh.body(), refresh.body().contains(
        "URL=/SAPIKS2/logonFromUrl.sap?_SLOIO=X1&amp;_SCLASS=IWB_STRUCT"));
    HttpResponse<String> icon = browser.get("/SAPIrExtHelp/standard.asp?name=INFO.GIF");
    assertEquals(200, icon.statusCode());
    assertEquals("image/gif", icon.headers().firstValue("Content-Type").get());
    // A /KW/ path under any prefix redirects to the bare /KW/ path with its query.
    assertTrue(location(browser.get("/anything/KW/" + HTML + "?Q=1")).endsWith("/KW/" + HTML + "?Q=1"));
  }
}
