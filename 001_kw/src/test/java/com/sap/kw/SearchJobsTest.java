package com.sap.kw;

import static org.junit.Assert.*;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The search jobs through the web app. The test data holds the word quartz in three training
 * topics (EN, ranked by how often it occurs), in a German-only topic, in a topic of the area
 * General and in a release 620 topic; an anonymous session searches in EN, release 46D.
 */
public class SearchJobsTest {

  /**
   * The id of the topic Quartz basics; its hit link must carry it.
   */
  private static final String BASICS = "5EA00000000000000000000000000001";

  /** Posts a search of quartz in the area Training; more form fields may follow. */
  private static String search(WebApp.Browser browser, String path, String text, String hits, String... more)
      throws Exception {
    // Fixed fields first, then the extra ones, so the array stays as alternating names and values,
    // the way Browser.post reads it in pairs. An odd number of extra entries makes post read past
    // the end of the array.
    String[] form = new String[6 + more.length];
    System.arraycopy(new String[] { "SRCHSTRING", text, "AREA", "iwbtrain", "NOOFHITS", hits }, 0, form, 0, 6);
    System.arraycopy(more, 0, form, 6, more.length);
    return browser.post("/SAPIKS2/" + path, form).body();
  }

  /** The titles of the hits in a page, in order. */
  private static String hits(String page) {
    StringBuilder titles = new StringBuilder();
    // Only links to content_get.sap count as hits, so paging and navigation links stay out. [^"]*
    // keeps the match inside one href, and the group is the link text up to the next tag.
    Matcher m = Pattern.compile("content_get\\.sap\\?[^\"]*\">([^<]*)</a>").matcher(page);
    while (m.find()) {
      // The separator goes only between titles, so a page without hits gives "" and the tests
      // compare against that.
      titles.append(titles.length() > 0 ? ", " : "").append(m.group(1));
    }
    return titles.toString();
  }

  @Test
  public void searchFormListsTheIndexedAreasAndResetClearsIt() throws Exception {
    WebApp.Browser browser = new WebApp.Browser();
    String form = browser.get("/SAPIKS2/search.sap").body();
    assertTrue(form, form.contains("<option value=\"iwbmisc\">General</option><option value=\"iwbtrain\">Training</option>"));
    assertFalse(form, form.contains("kwpw"));

    // Searched before the reset, so the reset has a hit list to clear.
    assertEquals("Quartz basics, Quartz exercises, Granite", hits(search(browser, "searchFulltext.sap", "quartz", "10")));
    String reset = browser.get("/SAPIKS2/resetSearch.sap").body();
    assertEquals("", hits(reset));
    assertTrue(reset, reset.contains("name=\"SRCHSTRING\" size=\"60\" value=\"\""));
    assertTrue(reset, reset.contains("<option value=\"iwbtrain\">Training</option>"));
  }

  @Test
  public void fulltextSearchFindsTheObjectsOfAreaLanguageAndContext() throws Exception {
    WebApp.Browser browser = new WebApp.Browser();
    String page = search(browser, "searchFulltext.sap", "Quartz", "10");
    // best first; not the German-only topic, the one of General and the one of release 620
    assertEquals("Quartz basics, Quartz exercises, Granite", hits(page));
    assertTrue(page, page.contains("content_get.sap?_CLASS=IWB2PPT&amp;_LOIO=" + BASICS + "\">Quartz basics</a></td><td>100.00%"));

    // neither a search without hits nor a refused one lists the hits of the search before
    page = search(browser, "searchFulltext.sap", "quartz basalt", "10");
    assertTrue(page, page.contains("The search found nothing.") && hits(page).isEmpty());
    // This search has hits, so the empty term that follows is checked against a hit list from the
    // search before it.
    search(browser, "searchFulltext.sap", "Quartz", "10");
    page = search(browser, "searchFulltext.sap", "", "10");
    assertTrue(page, page.contains("Enter a search term.") && hits(page).isEmpty());

    // the errors of a search are not shown with the hits of the next one
    page = search(browser, "searchFulltext.sap", "?!", "10");
    assertTrue(page, page.contains("The search string holds no word"));
    page = search(browser, "searchFulltext.sap", "Quartz", "10");
    assertTrue(page, !page.contains("The search string holds no word") && hits(page).startsWith("Quartz basics"));
  }

  @Test
  public void attributeSearchRestrictsTheHitsByTheValuesGiven() throws Exception {
    WebApp.Browser browser = new WebApp.Browser();
    // withAttr turns the fulltext post into a redirect. Browser never follows redirects, so the
    // Location can be checked here.
    HttpResponse<String> redirect = browser.post("/SAPIKS2/searchFulltext.sap", "SRCHSTRING", "quartz", "AREA",
        "iwbtrain", "NOOFHITS", "10", "withAttr", "on");
    assertTrue(redirect.headers().firstValue("Location").get().endsWith("/SAPIKS2/prepSrchAttr.sap?AREA=iwbtrain"));
    String form = browser.get("/SAPIKS2/prepSrchAttr.sap?AREA=iwbtrain").body();
    assertTrue(form, form.contains("action=\"searchAttr.sap\""));
    assertTrue(form, form.contains("<td>Title</td><td><input type=\"text\" name=\"srchAttr_DESCRIPTION\""));
    assertTrue(form, form.contains("<select name=\"srchAttr_IWB_TYPE\"><option value=\"\"></option>"
        + "<option value=\"CONCEPT\">Concept</option><option value=\"PROCEDURE\">Procedure</option>"
        + "<option value=\"EXERCISE\">Exercise</option></select>"));

    assertEquals("Quartz exercises", hits(search(browser, "searchAttr.sap", "quartz", "10", "srchAttr_IWB_TYPE", "EXERCISE")));
    // The type is given in lower case and the title as a pattern with *, yet only the concept
    // topic is expected.
    assertEquals("Quartz basics", hits(search(browser, "extendedSearch.sap", "quartz", "10",
        "srchAttr_IWB_TYPE", "concept", "srchAttr_DESCRIPTION", "quartz*")));
  }

  @Test
  public void nextAndPreviousPageThroughTheHits() throws Exception {
    WebApp.Browser browser = new WebApp.Browser();
    // Two hits per page: the three hits give a page of two and a page of one.
    String first = search(browser, "searchFulltext.sap", "quartz", "2");
    assertEquals("Quartz basics, Quartz exercises", hits(first));
    assertTrue(first, first.contains("href=\"srchNext.sap\"") && !first.contains("srchPrev.sap"));

    String second = browser.get("/SAPIKS2/srchNext.sap").body();
    assertEquals("Granite", hits(second));
    // The hit on the second page keeps its overall number, 3.
    assertTrue(second, second.contains("<td>3</td>") && second.contains("href=\"srchPrev.sap\"")
        && !second.contains("srchNext.sap"));
    assertEquals("Quartz basics, Quartz exercises", hits(browser.get("/SAPIKS2/srchPrev.sap").body()));
    // a step past the last hit finds nothing
    assertEquals("Granite", hits(browser.get("/SAPIKS2/srchNext.sap").body()));
    String past = browser.get("/SAPIKS2/srchNext.sap").body();
    assertTrue(past, past.contains("The search found nothing.") && hits(past).isEmpty());
  }

  @Test
  public void seeAlsoSearchShowsTheSimilarObjects() throws Exception {
    WebApp.Browser browser = new WebApp.Browser();
    // One reference, MAXPHIOS=1 with SEEALSO1. Class and id are joined by ~.
    String page = browser.get("/SAPIKS2/seealsoSearch.sap?MAXPHIOS=1&SEEALSO1=IWB2PPT_SRC~5EB00000000000000000000000000001"
        + "&AREA=iwbtrain&NOOFHITS=2&LANGUAGE=EN").body();
    // objects that hold quartz or basics, the words of the reference's title; not the reference
    assertEquals("Quartz exercises, Course overview", hits(page));
    assertTrue(page, page.contains("100.00%") && page.contains("50.00%"));

    // Without any SEEALSO parameter there is nothing to search from.
    page = browser.get("/SAPIKS2/seealsoSearch.sap?MAXPHIOS=1&AREA=iwbtrain&NOOFHITS=2").body();
    assertTrue(page, page.contains("No objects were selected for the search."));
  }
}
