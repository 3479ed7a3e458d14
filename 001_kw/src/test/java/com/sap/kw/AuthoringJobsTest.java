/*
 * Drives the attribute display and authoring actions through the web app. Each test logs on with
 * logon(), reads form actions and link queries out of the returned HTML with attribute(), and
 * posts to them, checking pages with page() and redirects with location(). Every test works on
 * objects of its own, so a lock, a save, a new object or a deletion in one test does not meet the
 * data another test reads. editContent checks an object out and cancelEdit gives it back, which
 * the lock test relies on.
 */
package com.sap.kw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * The attribute display and web authoring jobs of AttributeAction, each on objects of its own in
 * the test data (ids A8A...), logged on for the area Training.
 */
public class AuthoringJobsTest {

  /**
   * All are topics of the class IWB2PPT except COURSE, a structure; TEMPLATE joins class and id by
   * a tilde, the form the class selection lists.
   */
  private static final String VERSIONED = "_CLASS=IWB2PPT&_LOIO=A8A00000000000000000000000000001";
  private static final String LOCK = "_CLASS=IWB2PPT&_LOIO=A8A00000000000000000000000000002";
  private static final String SAVE = "_CLASS=IWB2PPT&_LOIO=A8A00000000000000000000000000003";
  private static final String COURSE = "_CLASS=IWB2STRUCT&_LOIO=A8A00000000000000000000000000004";
  private static final String DOOMED = "_CLASS=IWB2PPT&_LOIO=A8A00000000000000000000000000007";
  private static final String SHARED = "_CLASS=IWB2PPT&_LOIO=A8A00000000000000000000000000008";
  private static final String TEMPLATE = "IWB2PPT~C2000000000000000000000000000006";

  /** A browser logged on as the user: a page of the area Training shows the log-on form first. */
  private static WebApp.Browser logon(String user, String password) throws Exception {
    // The guest sign-in gets past HTTP Basic; the backend user goes into the log-on form that the
    // Training page shows first.
    WebApp.Browser browser = new WebApp.Browser().basic("guest", "guest");
    // The form's action may be relative or absolute, and a relative one is resolved under
    // /SAPIKS2/.
    String action = attribute(browser.get("/SAPIKS2/showAttributes.sap?" + VERSIONED).body(), "<form method=\"post\" action=\"");
    // page() insists on 200, so a refused log-on fails here rather than in the test body.
    page(browser.post(action.startsWith("/") ? action : "/SAPIKS2/" + action, "j_user", user, "j_password", password));
    return browser;
  }

  /** The text from after the first occurrence of before up to the next quote, unescaped. */
  private static String attribute(String page, String before) {
    // A missing marker fails the assertion with the whole page as the message, instead of a
    // substring exception.
    int start = page.indexOf(before);
    assertTrue(page, start >= 0);
    start += before.length();
    // Only &amp; is unescaped, which is all the query strings read here need;
    // href="cancelEdit.sap?_CLASS=X&amp;_LOIO=Y" with the marker up to the question mark gives
    // _CLASS=X&_LOIO=Y.
    return page.substring(start, page.indexOf('"', start)).replace("&amp;", "&");
  }

  private static String page(HttpResponse<String> response) {
    // The body is the message, so an unexpected status shows the error page it came with.
    assertEquals(response.body(), 200, response.statusCode());
    return response.body();
  }

  private static String location(HttpResponse<String> response) {
    // Save, cancel and delete answer with a redirect, so an error page in their place fails here.
    assertEquals(response.body(), 302, response.statusCode());
    return response.headers().firstValue("Location").get();
  }

  /**
   * A name and value pair for postMultipart; a file part is passed as four strings instead: field
   * name, file name, type and content.
   */
  private static String[] field(String name, String value) {
    return new String[] { name, value };
  }

  @Test
  public void attributesShowTheNewestOrTheReleasedVersion() throws Exception {
    WebApp.Browser demo = logon("DEMO_USER", "<PASSWORD>");
    // Without a state the newest version is shown, with its own properties and only its own file.
    String newest = page(demo.get("/SAPIKS2/showAttributes.sap?" + VERSIONED));
    assertTrue(newest, newest.contains("Versioned topic") && newest.contains("training@example.com"));
    assertTrue(newest, newest.contains("DRAFT_TWO") && newest.contains(">draft.htm</a>") && !newest.contains("released.htm"));
    // a value of a value range shows its text; a value without a range shows itself
    assertTrue(newest, newest.contains("<td>Type</td><td>Procedure</td>") && newest.contains("<td>Responsible</td><td>DEMO_USER</td>"));
    // IWB_STATE=RELEASED picks the released version, with the other property value and file.
    String released = page(demo.get("/SAPIKS2/showAttributes.sap?IWB_STATE=RELEASED&" + VERSIONED));
    assertTrue(released, released.contains("RELEASED_ONE") && released.contains(">released.htm</a>")
        && !released.contains("draft.htm"));
  }

  @Test
  public void editChecksOutAndAnotherUserFindsItLockedUntilCancelled() throws Exception {
    WebApp.Browser demo = logon("DEMO_USER", "<PASSWORD>");
    // Opening the edit form checks the object out; the cancel link names the object and the
    // checked-out source file with its class.
    String form = page(demo.get("/SAPIKS2/editContent.sap?" + LOCK));
    String cancel = attribute(form, "<a href=\"cancelEdit.sap?");
    assertEquals(LOCK + "&_PHIO=A8B00000000000000000000000000003&_PCLASS=IWB2PPT_SRC", cancel);
    assertTrue(form, form.contains("name=\"DESCRIPTION\" value=\"Lock topic\""));
    // A second user sees who holds the lock and gets no cancel link.
    WebApp.Browser author = logon("AUTHOR", "author");
    String locked = page(author.get("/SAPIKS2/editContent.sap?" + LOCK));
    assertTrue(locked, locked.contains("The object is being edited by DEMO_USER.") && !locked.contains("cancelEdit"));
    // Cancelling redirects to the attributes and frees the object, so the author can now check it
    // out.
    assertTrue(location(demo.get("/SAPIKS2/cancelEdit.sap?" + cancel)).contains("/showAttributes.sap?"));
    String free = page(author.get("/SAPIKS2/editContent.sap?" + LOCK));
    // The author cancels as well, so the test leaves no lock behind.
    location(author.get("/SAPIKS2/cancelEdit.sap?" + attribute(free, "<a href=\"cancelEdit.sap?")));
  }

  @Test
  public void saveStoresPropertiesAndFilesButNotAnEmptyMandatoryProperty() throws Exception {
    WebApp.Browser demo = logon("DEMO_USER", "<PASSWORD>");
    // Ten repeats make content longer than the file it replaces, so the read-back comparison shows
    // whether the whole new content was stored.
    String notes = "Fresh notes, longer than the kept file. ".repeat(10);
    // The save action is read from the multipart form of the edit page.
    String save = "/SAPIKS2/" + attribute(page(demo.get("/SAPIKS2/editContent.sap?" + SAVE)), "multipart/form-data\" action=\"");
    // An empty mandatory DESCRIPTION is refused with the form again, still posting to saveContent.
    String refused = page(demo.postMultipart(save, field("DESCRIPTION", ""), field("SAVE_ALL", "Save")));
    assertTrue(refused, refused.contains("Fill in all mandatory attributes.") && refused.contains("saveContent.sap?"));
    // The full save sets the properties, deletes old.txt through a FILE_DELETE_ field named after
    // it, adds notes.txt, and then redirects to the attributes.
    assertTrue(location(demo.postMultipart(save, field("DESCRIPTION", "Saved topic"), field("IWB_TECH_NAME", "SAVED"),
        field("IWB_TYPE", "EXERCISE"), field("IWB_RESPONSIBLE", "DEMO_USER"), field("FILE_DELETE_old.txt", "old.txt"),
        new String[] { "FILE_ADD", "notes.txt", "text/plain", notes }, field("SAVE_ALL", "Save")))
        .contains("/showAttributes.sap?"));
    String shown = page(demo.get("/SAPIKS2/showAttributes.sap?" + SAVE));
    assertTrue(shown, shown.contains("Saved topic") && shown.contains("SAVED") && shown.contains("<td>Exercise</td>"));
    // The main document is left as it was by the save.
    String content = page(demo.get("/SAPIKS2/content_get.sap?" + SAVE));
    assertTrue(content, content.contains("Course 1 teaches the basics"));
    // The component reads back exactly the uploaded text.
    assertEquals(notes, page(demo.get("/SAPIKS2/component_get.sap?" + SAVE + "&_COMP=notes.txt")));
    assertTrue(shown, shown.contains(">notes.txt</a>") && shown.contains(">index.htm</a>") && !shown.contains("old.txt"));
  }

  @Test
  public void newObjectFromATemplateJoinsTheStructure() throws Exception {
    WebApp.Browser demo = logon("DEMO_USER", "<PASSWORD>");
    // The class list offers the bare class and each template as class~id, labeled with both
    // descriptions.
    String classes = page(demo.get("/SAPIKS2/selectClass.sap?" + COURSE));
    assertTrue(classes, classes.contains("<option value=\"IWB2PPT\">Training topic")
        && classes.contains("<option value=\"" + TEMPLATE + "\">Training topic - Blank topic"));
    // Choosing a template fills the new form with the current user as responsible and lists the
    // template's file index.htm.
    String form = page(demo.post("/SAPIKS2/newContent.sap?" + COURSE, "NEW_TYPE", TEMPLATE));
    assertTrue(form, form.contains("name=\"IWB_RESPONSIBLE\" value=\"DEMO_USER\"") && form.contains(">index.htm<"));
    // The save creates the object, but its id is not known here, so the test reads it from the
    // tree.
    location(demo.postMultipart("/SAPIKS2/" + attribute(form, "multipart/form-data\" action=\""), field("NEW_TYPE", TEMPLATE),
        field("DESCRIPTION", "Created topic"), field("IWB_TECH_NAME", ""), field("IWB_TYPE", "PROCEDURE"),
        field("IWB_RESPONSIBLE", "DEMO_USER"), field("SAVE_ALL", "Save")));
    // The new object joins the structure it was created under and shows in that structure's tree.
    String tree = page(demo.get("/SAPIKS2/newNavigation.sap?_SCLASS=IWB2STRUCT&_SLOIO=A8A00000000000000000000000000004"));
    int created = tree.indexOf("\">Created topic</a>");
    assertTrue(tree, created > 0);
    // Takes the text between the last _LOIO= before the link text and the quote that closes the
    // link; ..._LOIO=X">Created topic gives X.
    String id = tree.substring(tree.lastIndexOf("_LOIO=", created) + 6, created);
    // The new object's content is the template's text.
    assertTrue(page(demo.get("/SAPIKS2/content_get.sap?_CLASS=IWB2PPT&_LOIO=" + id)).contains("Enter the text of the topic"));
  }

  @Test
  public void deleteNeedsTheAuthorityAndExactlyOneContainer() throws Exception {
    // READER lacks the authority and gets the error page instead of a redirect.
    String refused = page(logon("READER", "reader").post("/SAPIKS2/deleteContent.sap?" + DOOMED));
    assertTrue(refused, refused.contains("The backend refused access to the object."));
    WebApp.Browser demo = logon("DEMO_USER", "<PASSWORD>");
    // An object used in two structures is refused, since deleting needs exactly one container.
    String shared = page(demo.post("/SAPIKS2/deleteContent.sap?" + SHARED));
    assertTrue(shared, shared.contains("The object is used in more than one structure"));
    // A delete redirects to the content of its one structure, which then no longer lists the
    // object.
    String structure = location(demo.post("/SAPIKS2/deleteContent.sap?" + DOOMED));
    assertTrue(structure, structure.endsWith("/content_get.sap?_CLASS=IWB2STRUCT&_LOIO=A8A00000000000000000000000000006"));
    String tree = page(demo.get(structure));
    assertTrue(tree, tree.contains("Shared topic") && !tree.contains("Doomed topic"));
    assertTrue(demo.get("/SAPIKS2/showAttributes.sap?" + DOOMED).body().contains("Object does not exist."));
  }
}
