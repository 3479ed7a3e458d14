package com.sap.kw;

import static org.junit.Assert.*;

import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * Start: the web app comes up with its configuration file, and its backend access is built against
 * the backend stand-in.
 */
public class StartTest {

  @Test
  public void contextComesUpAndShowsTheHomeStructure() throws Exception {
    HttpResponse<String> r = new WebApp.Browser().get("/SAPIKS2/topNavigation.sap");
    assertEquals(200, r.statusCode());
    String body = r.body();
    // the entry structure of the test data, with its first node shown and the next one in the tree
    assertTrue(body, body.contains("<title>Welcome</title>"));
    // The class and id of the entry structure in the test data.
    assertTrue(body, body.contains("_SCLASS=IWB0ENTRY&amp;_SLOIO=E0000000000000000000000000000001"));
    assertTrue(body, body.contains(">About this system</a>"));
  }

  @Test
  public void configurationThatCannotBeReadFailsTheStart() throws Exception {
    // This config path does not exist in the web app, so the context cannot come up, and its
    // requests answer 503.
    String base = WebApp.deploy("/SAPIKS2-noconfig", "/WEB-INF/missing-config.xml");
    assertEquals(503, new WebApp.Browser().get(base + "/SAPIKS2-noconfig/topNavigation.sap").statusCode());
  }
}
