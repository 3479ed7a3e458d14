/*
 * Checks logon through the web app: an area read without logon, the log-on form that guards the
 * area Training, failed and good logons, logout, and the deep-link entry logonFromUrl. Where a
 * form is involved, the browser signs in as guest by HTTP Basic and posts the backend user in
 * j_user and j_password to the page wanted, which a good logon then shows.
 */
package com.sap.kw;

import static org.junit.Assert.*;

import java.net.http.HttpResponse;

import org.junit.Test;

/** Reading without logon, the logon form, logon and logout, and the deep links of logonFromUrl. */
public class LogonJobsTest {

  /** A structure of the area Training, which needs a logon. */
  private static final String COURSE =
      "/SAPIKS2/newNavigation.sap?_SCLASS=IWB2STRUCT&_SLOIO=70B00000000000000000000000000011";

  /**
   * Asserts a redirect, so a page returned instead fails here.
   */
  private static String location(HttpResponse<String> r) {
    assertEquals(302, r.statusCode());
    return r.headers().firstValue("Location").get();
  }

  @Test
  public void anonymousUserReadsAreaWithoutLogon() throws Exception {
    // The IWB_STRUCT area opens without any credentials.
    HttpResponse<String> r = new WebApp.Browser().get(
        "/SAPIKS2/newNavigation.sap?_SCLASS=IWB_STRUCT&_SLOIO=70B00000000000000000000000000001");
    assertEquals(200, r.statusCode());
    assertTrue(r.body(), r.body().contains("<h1>Start</h1>") && r.body().contains("<h1>How to use this system</h1>"));
  }

  @Test
  public void areaWithLogonAsksForLogonAndLogoutEndsTheSession() throws Exception {
    WebApp.Browser b = new WebApp.Browser().basic("guest", "guest");
    assertTrue(b.get(COURSE).body().contains("name=\"j_password\""));
    // A wrong password redirects to the logon form, carrying the page to return to and ending in
    // the message key.
    String refused = location(b.post(COURSE, "j_user", "READER", "j_password", "wrong"));
    assertTrue(refused, refused.contains("logon.sap?redirectUrl=") && refused.endsWith("msg=error.logonKw.user"));
    String form = b.get(refused).body();
    assertTrue(form, form.contains("The logon failed. Check user and password."));
    // the form posts to the page asked for on this server
    assertTrue(form, form.contains("action=\"/SAPIKS2/newNavigation.sap?_SCLASS=IWB2STRUCT&amp;_SLOIO="));
    String page = b.post(COURSE, "j_user", "READER", "j_password", "reader").body();
    assertTrue(page, page.contains("<h1>Themenseite</h1>"));
    // Logout redirects home and ends the session, so the area asks for the logon again.
    assertTrue(location(b.get("/SAPIKS2/logout.sap")).endsWith("/SAPIKS2/topNavigation.sap"));
    assertTrue(b.get(COURSE).body().contains("name=\"j_password\""));
  }

  @Test
  public void logonFormOfTheMenuLogsOnAndGoesHome() throws Exception {
    WebApp.Browser b = new WebApp.Browser().basic("guest", "guest");
    // Without redirectUrl the form posts to logon.sap itself.
    assertTrue(b.get("/SAPIKS2/logon.sap").body().contains("action=\"logon.sap\""));
    // the form posts to this server, whatever server a redirect address names
    String form = b.get("/SAPIKS2/logon.sap?redirectUrl=http%3A%2F%2Fother.example%2Fform").body();
    assertTrue(form, form.contains("<form") && !form.contains("other.example"));
    String refused = location(b.post("/SAPIKS2/logon.sap", "j_user", "READER", "j_password", "wrong"));
    assertTrue(refused, refused.contains("logon.sap?redirectUrl=") && refused.endsWith("msg=error.logonKw.user"));
    // A good logon from the menu form shows the home page Willkommen, and the same session then
    // reads the Training area.
    String home = b.post("/SAPIKS2/logon.sap", "j_user", "READER", "j_password", "reader").body();
    assertTrue(home, home.contains("<h1>Willkommen</h1>"));
    assertTrue(b.get(COURSE).body().contains("<h1>Themenseite</h1>"));
  }

  @Test
  public void logonFromUrlLeadsToStructureContentOrAssistance() throws Exception {
    WebApp.Browser b = new WebApp.Browser().basic("guest", "guest");
    // A structure link leads to contentShow for that structure, and a content link to content_get
    // for that object.
    String to = location(b.get("/SAPIKS2/logonFromUrl.sap?_SCLASS=IWB_STRUCT&_SLOIO=70B00000000000000000000000000001"));
    assertTrue(to, to.contains("/SAPIKS2/contentShow.sap?") && to.contains("_SLOIO=70B00000000000000000000000000001"));
    to = location(b.get("/SAPIKS2/logonFromUrl.sap?_CLASS=IWB1DOC&_LOIO=70A00000000000000000000000000003"));
    assertTrue(to, to.contains("/SAPIKS2/content_get.sap?") && to.contains("_LOIO=70A00000000000000000000000000003"));
    // the assistance area needs a logon; the broker URL comes from the backend's variables
    assertEquals("http://localhost:8080/broker/servlet/TestBroker?IOClass=KWPWTST&LOIO=9F000000000000000000000000000001"
        + "&VAR1=&VAR2=620&VAR3=&VAR4=DE&KWReload=X", location(b.post("/SAPIKS2/logonFromUrl.sap?_CLASS=KWPWTST"
        + "&_LOIO=9F000000000000000000000000000001", "j_user", "READER", "j_password", "reader")));
  }
}
