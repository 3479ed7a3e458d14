package com.sap.kw;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The context jobs through the web app, in an anonymous session (context EN, release 46D). The
 * test data holds a document of the area General with an EN 46D and a DE 620 version.
 */
public class ContextJobsTest {

  private static final String CONTENT = "/SAPIKS2/content_get.sap?_CLASS=IWB1DOC&_LOIO=C7A00000000000000000000000000001";

  @Test
  public void contextFormSetsTheContextOfTheNextContentPage() throws Exception {
    WebApp.Browser browser = new WebApp.Browser();
    assertTrue(browser.get(CONTENT).body().contains("English version, release 46D"));

    String form = browser.get("/SAPIKS2/chngCtxt.sap").body();
    assertTrue(form, form.contains("<select name=\"LANGUAGE\"><option value=\"EN\" selected>English</option>"
        + "<option value=\"DE\">German</option></select>"));
    // A release value is a 10-character field before the release: blanks give the standard
    // release, e.g. "OIL       620" for the oil and gas one.
    assertTrue(form, form.contains("<option value=\"          46D\" selected>Standard 46D</option>"));
    assertTrue(form, form.contains("<option value=\"OIL       620\">Oil and gas 620</option>"));
    // The country list starts with an empty choice.
    assertTrue(form, form.contains("<select name=\"IWB_COUNTRY\"><option value=\"\"></option>"
        + "<option value=\"DE\">Germany</option>"));

    // no structure shown yet: the home structure in the new context
    String home = browser.post("/SAPIKS2/saveCtxt.sap", "LANGUAGE", "DE", "TMP_IWB_IND_REL", "          620",
        "IWB_COUNTRY", "", "TMP_IWB_TASK", "DISPLAY").body();
    assertTrue(home, home.contains("<h1>Willkommen</h1>"));
    // The new context holds for later requests of the same session.
    assertTrue(browser.get(CONTENT).body().contains("deutsche Version, Release 620"));
    form = browser.get("/SAPIKS2/chngCtxt.sap").body();
    // Language names show in the new context language.
    assertTrue(form, form.contains("<option value=\"DE\" selected>Deutsch</option>"));
  }
}
