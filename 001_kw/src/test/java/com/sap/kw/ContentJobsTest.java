/*
 * Reads content through the web app and checks what each action returns: pages with their content
 * types and rewritten links, stepping through a structure by _SEQNUM, directories, versions picked
 * by context, sync, and the error page. Where a test needs the logon, its first request posts
 * j_user and j_password under the guest Basic sign-in, and the later requests of that browser go
 * on in that session. The ids name fixed objects of the test data.
 */
package com.sap.kw;

import static org.junit.Assert.*;

import java.net.http.HttpResponse;

import org.junit.Test;

/** Content display, versions, directories, where-used and the error page. */
public class ContentJobsTest {

  /**
   * CS is the structure that is shown and stepped through; TOPIC is a topic that READER may read.
   */
  private static final String CS = "_SCLASS=IWB2STRUCT&_SLOIO=70B00000000000000000000000000011";
  private static final String TOPIC = "_CLASS=IWB2PPT&_LOIO=70C00000000000000000000000000001";

  /**
   * Fails with NoSuchElementException if a response carries no Content-Type.
   */
  private static String type(HttpResponse<String> r) {
    return r.headers().firstValue("Content-Type").get();
  }

  @Test
  public void contentIsShownAsHtmlTransformedXmlRawFilesAndComponents() throws Exception {
    WebApp.Browser b = new WebApp.Browser().basic("guest", "guest");
    // Logon and display in one post, starting at node 0 of the structure.
    String page = b.post("/SAPIKS2/contentShow.sap?" + CS + "&_SEQNUM=0", "j_user", "READER", "j_password", "reader")
        .body();
    assertTrue(page, page.contains("<h1>Themenseite</h1>") && page.contains("Dieses System enthält"));
    HttpResponse<String> r = b.get("/SAPIKS2/content_get.sap?" + TOPIC);
    // the link to another object and the image are rewritten to actions of the web app
    assertTrue(type(r).startsWith("text/html") && !r.body().contains("/KW/"));
    assertTrue(r.body(), r.body().contains("<a href=\"content_get.sap?")
        && r.body().contains("_LOIO=DE1E95D1F5E9D211B19B00A0C9F06992")
        && r.body().contains("<img src=\"component_get.sap?") && r.body().contains("_COMP=logo.gif")
        && r.body().contains("<a href=\"showAttributes.sap?"));
    // An XML object is transformed to HTML, while a text object comes back raw with its own type.
    r = b.get("/SAPIKS2/content_get.sap?_CLASS=IWB2XML&_LOIO=70C00000000000000000000000000003");
    assertTrue(r.body(), type(r).startsWith("text/html") && r.body().contains("<h1>Lektion 2: Strukturen</h1>"));
    r = b.get("/SAPIKS2/content_get.sap?_CLASS=IWB2TXT&_LOIO=70C00000000000000000000000000005");
    assertTrue(type(r).startsWith("text/plain") && r.body().startsWith("Exercise data for course 1"));
    // Components keep their own type; inside a style sheet, url() references are rewritten to
    // component_get too.
    r = b.get("/SAPIKS2/component_get.sap?" + TOPIC + "&_COMP=logo.gif");
    assertTrue(type(r).startsWith("image/gif") && r.body().startsWith("GIF89a"));
    r = b.get("/SAPIKS2/component_get.sap?" + TOPIC + "&_COMP=style.css");
    assertTrue(r.body(), type(r).startsWith("text/css") && r.body().contains("color: navy")
        && r.body().contains("url('component_get.sap?") && r.body().contains("_COMP=logo.gif')"));
    // contentServer gives the link in the /KW/ form, with class and id joined by a tilde.
    assertTrue(b.get("/SAPIKS2/contentServer.sap?" + TOPIC).body()
        .contains("<a href=\"/KW/IWB2PPT~DE1E95D1F5E9D211B19B00A0C9F06992\">"));
    // next from node 0 shows the XML page, and previous from node 2 shows the topic page again
    // without the XML page marked.
    page = b.get("/SAPIKS2/next.sap?" + CS + "&_SEQNUM=0").body();
    assertTrue(page, page.contains("<strong>XML-Seite</strong>")
        && page.contains("<h1>Lektion 2: Strukturen</h1>"));
    page = b.get("/SAPIKS2/previous.sap?" + CS + "&_SEQNUM=2").body();
    assertTrue(page, page.contains("Dieses System enthält") && !page.contains("<strong>XML-Seite</strong>"));
    // stepping past the last node lands on the first node of the structure
    page = b.get("/SAPIKS2/next.sap?" + CS + "&_SEQNUM=4").body();
    assertTrue(page, page.contains("Dieses System enthält") && !page.contains("<strong>XML-Seite</strong>"));
  }

  @Test
  public void directoryShowsItsFirstMemberAndListsTheOthers() throws Exception {
    WebApp.Browser b = new WebApp.Browser().basic("guest", "guest");
    // A directory shows its first member's page and a table of the other members, with each type
    // shown as its text.
    String page = b.post("/SAPIKS2/contentShow.sap?" + CS + "&_CLASS=IWB2DIR&_LOIO=70D00000000000000000000000000001",
        "j_user", "READER", "j_password", "reader").body();
    assertTrue(page, page.contains("Dieses System enthält") && page.contains("<th>Titel</th><th>Typ</th>"));
    assertTrue(page, page.contains("_CLASS=IWB2XML&amp;_LOIO=70C00000000000000000000000000003\"><strong>XML-Seite</strong>")
        && page.contains("<td>Konzept</td>") && page.contains("<strong>Datendatei</strong>"));
    // The first member, already shown as the page, is not repeated in the table.
    assertFalse(page.contains("<strong>Themenseite</strong>"));
  }

  @Test
  public void versionFollowsLanguageReleaseAndTask() throws Exception {
    // No logon, so the default context EN applies.
    WebApp.Browser b = new WebApp.Browser();
    String doc = "/SAPIKS2/content_get.sap?_CLASS=IWB1DOC&_LOIO=70A00000000000000000000000000006";
    assertTrue(b.get(doc).body().contains("<h1>About this system</h1>"));
    // the later of the German versions; the one of release 620 does not fit release 46D
    assertTrue(b.get(doc + "&LANGUAGE=DE&RELEASE=46D").body().contains("<h1>Benutzung des Systems</h1>"));
    // The task PREVIEW picks yet another version in the same language and release.
    assertTrue(b.get(doc + "&LANGUAGE=DE&RELEASE=46D&TMP_IWB_TASK=PREVIEW").body()
        .contains("Die Dokumente liegen in Bereichen"));
  }

  @Test
  public void syncLeadsToTheOneStructureOrListsSeveral() throws Exception {
    WebApp.Browser b = new WebApp.Browser();
    // An object in one structure leads straight into that structure with its node marked.
    String page = b.get("/SAPIKS2/sync.sap?_CLASS=IWB1DOC&_LOIO=70A00000000000000000000000000003").body();
    assertTrue(page, page.contains("<h1>Start</h1>") && page.contains("<strong>Section</strong>"));
    // An object in several structures gives a list of links, one for each structure holding it,
    // hidden structures included.
    page = b.get("/SAPIKS2/sync.sap?_CLASS=IWB1DOC&_LOIO=70A00000000000000000000000000004").body();
    String use = "&amp;_CLASS=IWB1DOC&amp;_LOIO=70A00000000000000000000000000004\">";
    assertTrue(page, page.contains("_SLOIO=70B00000000000000000000000000002" + use + "Sub structure</a>")
        && page.contains("_SLOIO=70B00000000000000000000000000003" + use + "Hidden structure</a>"));
  }

  @Test
  public void missingOrForbiddenObjectShowsTheErrorPage() throws Exception {
    WebApp.Browser b = new WebApp.Browser().basic("guest", "guest");
    // A missing id gives Object does not exist on the error page.
    String page = b.post("/SAPIKS2/content_get.sap?_CLASS=IWB2PPT&_LOIO=70C00000000000000000000000000099",
        "j_user", "VISITOR", "j_password", "visitor").body();
    assertTrue(page, page.contains("<title>Error</title>") && page.contains("Object does not exist."));
    // In VISITOR's session the same topic READER could read is refused by the backend.
    page = b.get("/SAPIKS2/content_get.sap?" + TOPIC).body();
    assertTrue(page, page.contains("<title>Error</title>") && page.contains("The backend refused access to the object."));
  }
}
