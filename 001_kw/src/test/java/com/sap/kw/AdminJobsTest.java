/*
 * Drives the admin screens of the web app over HTTP. Each test signs in by HTTP Basic, passes the
 * backend logon form at showAdmin.sap, and then posts to the test and change actions. It checks
 * the returned pages and the config.xml that the change action writes. The test action switches
 * between the connection form and the static help form by helpMode, and with submit=test it checks
 * the given parameters; only the change action stores them. Because one configuration file serves
 * the whole web app, the static help test switches back to the backend in its finally block.
 */
package com.sap.kw;

import static org.junit.Assert.*;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The admin screens on the application configuration, behind the admin sign-in, and the static
 * help mode they switch to. The configuration and its mode are shared by the whole web app: every
 * test leaves the backend mode in place.
 */
public class AdminJobsTest {

  /**
   * SHOW gives the backend logon and then the mode choice, TEST shows or checks a form, and CHANGE
   * stores it; the tests call them in that order.
   */
  private static final String SHOW = "/SAPIKS2/showAdmin.sap";
  private static final String TEST = "/SAPIKS2/testApplConfigParams.sap";
  private static final String CHANGE = "/SAPIKS2/chgApplConfigParams.sap";

  /** Signs in (HTTP Basic); with the backend on, the admin path then asks for a backend logon. */
  private static WebApp.Browser admin(String user) throws Exception {
    // The password equals the user name, so admin and guest each sign in as themselves.
    WebApp.Browser b = new WebApp.Browser().basic(user, user);
    String form = b.get(SHOW).body();
    // Both checks must hold before the backend logon can be posted, so a missing form fails here
    // with the whole page as the message.
    assertTrue(form, form.contains("<form method=\"post\" action=\"/SAPIKS2/showAdmin.sap\">"));
    assertTrue(form, form.contains("name=\"j_password\""));
    return b;
  }

  /**
   * Alternating names and values, as post takes them; the last value picks the button, test here,
   * and callers overwrite it with change to store the same fields.
   */
  private static String[] connection(String passwd) {
    return new String[] {"client", "000", "lang", "EN", "sysnr", "00", "ashost", "localhost", "user", "KWTECH",
        "passwd", passwd, "unicodesystem", "X", "supportedLangs", "EN", "submit", "test"};
  }

  /**
   * Reads the deployed file itself, so the checks see what the change action wrote to disk and not
   * what a page reports.
   */
  private static String configFile() throws Exception {
    Path file = WebApp.webappDir().resolve("WEB-INF/xml/config.xml");
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  @Test
  public void adminShowsTestsAndChangesTheConfiguration() throws Exception {
    // The visitor's session is opened before the change, to show at the end that a session begun
    // earlier still works with the backend set up again.
    WebApp.Browser visitor = new WebApp.Browser();
    assertEquals(200, visitor.get("/SAPIKS2/topNavigation.sap").statusCode());
    WebApp.Browser a = new WebApp.Browser().basic("admin", "admin");
    // Keeps only the name=value part of the anonymous session's cookie, for comparison with the
    // cookie the logon sets.
    String anonymous = a.get("/SAPIKS2/topNavigation.sap").headers().firstValue("Set-Cookie").get().split(";")[0];
    a.get(SHOW);
    HttpResponse<String> logon = a.post(SHOW, "j_user", "KWTECH", "j_password", "kwtech");
    // the session of the logon has another id than the anonymous one
    String session = logon.headers().firstValue("Set-Cookie").orElse("none").split(";")[0];
    // A missing Set-Cookie becomes none and fails this assertion instead of throwing.
    assertTrue(session, session.startsWith("JSESSIONID=") && !session.equals(anonymous));
    String body = logon.body();
    assertTrue(body, body.contains("<form method=\"post\" action=\"testApplConfigParams.sap\">"));
    // The connection mode is preselected because the backend mode is in place.
    assertTrue(body, body.contains("<input type=\"radio\" name=\"helpMode\" value=\"connection\" checked>"));

    // continue only switches the form: plainHtmlhttp shows the help server fields, and connection
    // shows the backend fields filled with the stored host.
    body = a.post(TEST, "helpMode", "plainHtmlhttp", "submit", "continue").body();
    assertTrue(body, body.contains("<input type=\"text\" name=\"svrname\""));
    body = a.post(TEST, "helpMode", "connection", "submit", "continue").body();
    assertTrue(body, body.contains("<input type=\"text\" name=\"ashost\" value=\"localhost\">"));

    // A wrong password reports the backend's error and keeps the form on the test action, so no
    // change step is offered.
    body = a.post(TEST, connection("wrong")).body();
    assertTrue(body, body.contains("The test failed. Check the parameters. com.sap.mw.jco.JCO$Exception: (103)"));
    assertTrue(body, body.contains("action=\"testApplConfigParams.sap\""));

    // Only a passed test moves the form's action on to the change step.
    body = a.post(TEST, connection("kwtech")).body();
    assertTrue(body, body.contains("The connection test was successful."));
    assertTrue(body, body.contains("action=\"chgApplConfigParams.sap\""));

    String[] change = connection("kwtech");
    change[change.length - 1] = "change";
    body = a.post(CHANGE, change).body();
    // the backend was set up again with the stored password, which only decrypts back to kwtech
    assertTrue(body, body.contains("The configuration was saved and the connection to the backend was set up again."));
    String file = configFile();
    assertTrue(file, file.contains("<input name=\"supportedLangs\" value=\"EN\"/>"));
    assertFalse(file, file.contains("\"kwtech\""));
    // The password is stored as at least eight characters without a quote, and never as the plain
    // value that was posted.
    assertTrue(file, file.matches("(?s).*<input name=\"passwd\" value=\"[^\"]{8,}\"/>.*"));
    // a session begun before goes on with the new backend access
    body = visitor.get("/SAPIKS2/topNavigation.sap").body();
    assertTrue(body, body.contains("<title>Welcome</title>"));
  }

  @Test
  public void userWithoutAdminRoleIsRefused() throws Exception {
    // Without credentials the admin path answers 401 before any form is shown.
    assertEquals(401, new WebApp.Browser().get(SHOW).statusCode());

    WebApp.Browser g = admin("guest");
    // A guest passes the Basic sign-in and the backend logon but lacks the admin role, so no form
    // of any kind is shown.
    String body = g.post(SHOW, "j_user", "KWTECH", "j_password", "kwtech").body();
    assertTrue(body, body.contains("Changing the configuration needs an administrator role."));
    assertFalse(body, body.contains("<form"));

    // Posting straight to the change action is refused as well, and the file is read to show that
    // XX never reached it.
    body = g.post(CHANGE, "supportedLangs", "XX").body();
    assertTrue(body, body.contains("Changing the configuration needs an administrator role."));
    assertFalse(configFile().contains("\"XX\""));
  }

  @Test
  public void staticHelpModeRedirectsContentToTheHelpServer() throws Exception {
    WebApp.Browser a = admin("admin");
    a.post(SHOW, "j_user", "KWTECH", "j_password", "kwtech");
    // The try block changes the shared mode; the finally block must run even when an assertion
    // fails, or the other tests would meet the static help mode.
    try {
      a.post(TEST, "helpMode", "plainHtmlhttp", "submit", "continue");
      String[] params = {"variant", "kw", "svrname", "help.example:8000", "path", "kwdocs", "language", "EN",
          "submit", "test"};
      String body = a.post(TEST, params).body();
      // The test step only reports where the help files are expected: server, path and language,
      // followed by images.
      assertTrue(body, body.contains("The static help is expected at http://help.example:8000/kwdocs/EN/images/."));
      params[params.length - 1] = "change";
      body = a.post(CHANGE, params).body();
      assertTrue(body, body.contains("The configuration was saved"));

      WebApp.Browser g = new WebApp.Browser().basic("guest", "guest");
      // In static help mode, content requests get a 302 to the help server. The address is made of
      // the language, the object id with its first two characters as a folder of their own, and
      // frameset.htm; DE1E95... gives EN/DE/1E95.../frameset.htm.
      HttpResponse<String> r = g.get("/SAPIKS2/content_get.sap?_LOIO=DE1E95D1F5E9D211B19B00A0C9F06992&_CLASS=IWB2PPT");
      assertEquals(302, r.statusCode());
      assertEquals("http://help.example:8000/kwdocs/EN/DE/1E95D1F5E9D211B19B00A0C9F06992/frameset.htm",
          r.headers().firstValue("Location").get());
      // LANGUAGE=DE replaces the configured EN in the address, and this request ends in
      // content.htm rather than frameset.htm.
      r = g.get("/SAPIKS2/contentShow.sap?_LOIO=DE1E95D1F5E9D211B19B00A0C9F06992&LANGUAGE=DE&_HIDETREE=yes");
      assertEquals("http://help.example:8000/kwdocs/DE/DE/1E95D1F5E9D211B19B00A0C9F06992/content.htm",
          r.headers().firstValue("Location").get());

      // The availability check of ServiceJobsTest reports error 021 while the backend is off.
      body = ServiceJobsTest.grmg("<scenario><component name=\"Alive\"/></scenario>").body();
      assertTrue(body, body.matches("(?s).*<message alert=\"ERROR\"[^>]*number=\"021\"[^>]*>[^<]* is not possible<.*"));
    } finally {
      // back to the backend from a new session; the backend logon counts only while the backend is on
      WebApp.Browser c = new WebApp.Browser().basic("admin", "admin");
      // One post both picks the connection form and gives the backend logon; the change that
      // follows carries no fields but its button.
      c.post(TEST, "helpMode", "connection", "submit", "continue", "j_user", "KWTECH", "j_password", "kwtech");
      String body = c.post(CHANGE, "submit", "change").body();
      assertTrue(body, body.contains("The configuration was saved and the connection to the backend was set up again."));
    }
    // A fresh anonymous request must reach the backend again once the mode is restored.
    assertEquals(200, new WebApp.Browser().get("/SAPIKS2/topNavigation.sap").statusCode());
  }
}
