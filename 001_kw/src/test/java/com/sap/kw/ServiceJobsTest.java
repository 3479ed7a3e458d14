/*
 * Tests the service pages of the main web app over HTTP, against the embedded server that
 * WebApp.start brings up once for the JVM. grmg posts an XML scenario to a context's /GRMG/ path
 * with a fresh HttpClient, while the other tests use WebApp.Browser, whose requests keep their own
 * cookies and do not follow redirects. One test writes a changed copy of kw-config.xml into the
 * copied web app and deploys it at a second context path, so the main context keeps its
 * configuration.
 */
package com.sap.kw;

import static org.junit.Assert.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The service pages of the main web app: monitoring, error page, structure cache and static files.
 */
public class ServiceJobsTest {

  /** Posts a monitoring scenario (the form of the monitoring stand-in) to the GRMG path. */
  static HttpResponse<String> grmg(String scenario) throws Exception {
    // start() returns the base URL and starts the server on its first call, so this form always
    // targets the main context.
    return grmg(WebApp.start() + "/SAPIKS2", scenario);
  }

  static HttpResponse<String> grmg(String context, String scenario) throws Exception {
    // A new client per call has no cookie handler, so no session is shared between scenarios.
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(context + "/GRMG/"))
        .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(scenario)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  @Test
  public void grmgScenarioGetsOneAnswerPerComponent() throws Exception {
    // Three components, one of them without a name; each gets its own answer, carrying the
    // scenario's instance and the loopback host the connector is bound to.
    String body = grmg("<scenario name=\"KW\" instance=\"007\"><component name=\"Alive\"/>"
        + "<component/><component name=\"Started\"/></scenario>").body();
    assertTrue(body, body.matches("(?s).*<component name=\"Alive\" host=\"127.0.0.1\" instance=\"007\">\\s*"
        + "<message alert=\"OKAY\"[^>]*number=\"020\"[^>]*>Connection to [^<]*localhost[^<]* is alive<.*"));
    assertTrue(body, body.matches("(?s).*<component host=\"127.0.0.1\" instance=\"007\">\\s*"
        + "<message alert=\"ERROR\"[^>]*number=\"001\".*"));
    assertTrue(body, body.matches("(?s).*<component name=\"Started\"[^>]*>\\s*"
        + "<message alert=\"ERROR\"[^>]*number=\"002\"[^>]*>No such component.*"));

    // A root element other than scenario gives an error element instead of component answers.
    body = grmg("<notAScenario/>").body();
    assertTrue(body, body.contains("<error>Error with scenario! "));

    // a web app whose application configurator cannot be made reports no connection
    String config = new String(Files.readAllBytes(WebApp.webappDir().resolve("WEB-INF/kw-config.xml")), StandardCharsets.UTF_8);
    Files.write(WebApp.webappDir().resolve("WEB-INF/kw-config-noconfigurator.xml"),
        config.replace("com.sap.kw.actions.ApplConfig", "com.sap.kw.actions.NoConfigurator").getBytes(StandardCharsets.UTF_8));
    // deploy writes an override descriptor that points the FrontController's config parameter at
    // this file, so only the second context reads it.
    String base = WebApp.deploy("/SAPIKS2-noconfigurator", "/WEB-INF/kw-config-noconfigurator.xml");
    body = grmg(base + "/SAPIKS2-noconfigurator", "<scenario><component name=\"Alive\"/></scenario>").body();
    assertTrue(body, body.matches("(?s).*<message alert=\"ERROR\"[^>]*number=\"021\"[^>]*>[^<]* is not possible<.*"));
  }

  @Test
  public void errorPageShowsWhatTheContainerOrAnActionHandsIt() throws Exception {
    // Files under WEB-INF are not served; the container's 404 reaches the error page, which names
    // the servlet that handled the request.
    String body = new WebApp.Browser().get("/SAPIKS2/WEB-INF/web.xml").body();
    assertTrue(body, body.contains("<title>Error</title>"));
    assertTrue(body, body.contains("<td>HTTP status</td><td>404</td>"));
    assertTrue(body, body.contains("<td>Servlet</td><td>StaticFileHandler</td>"));

    // the action forwards its message: raw source without an object
    body = new WebApp.Browser().get("/SAPIKS2/contentServer.sap?foo=bar").body();
    assertTrue(body, body.contains("<title>Error</title>"));
    assertTrue(body, body.contains("The request is incomplete: foo=bar"));
    assertTrue(body, body.matches("(?s).*<td>Request</td><td>[^<]*/SAPIKS2/contentServer\\.sap\\?foo=bar</td>.*"));
  }

  @Test
  public void structureCacheShowsItsStatisticsAndIsCleared() throws Exception {
    WebApp.Browser b = new WebApp.Browser();
    // Loading a navigation page first puts at least one structure in the cache, so the statistics
    // show a count of 1 or more.
    assertEquals(200, b.get("/SAPIKS2/topNavigation.sap").statusCode());
    String body = b.get("/SAPIKS2/structCache.sap").body();
    assertTrue(body, body.contains("<title>Structure cache</title>"));
    assertTrue(body, body.matches("(?s).*<td>STRUCTURE</td><td>[1-9].*"));

    // Clearing is a POST; the statistics read after it show 0.
    body = b.post("/SAPIKS2/structCacheClear.sap").body();
    assertTrue(body, body.contains("The cache was cleared."));
    body = b.get("/SAPIKS2/structCache.sap").body();
    assertTrue(body, body.contains("<td>STRUCTURE</td><td>0</td>"));
  }

  @Test
  public void staticFileIsServedAndAMissingOneIsAComponentOfTheLastObject() throws Exception {
    // webappDir() is only set once start has run, so the server is started before the file is
    // written.
    WebApp.start();
    Files.write(WebApp.webappDir().resolve("kwtest.css"), "p { color: black }".getBytes("UTF-8"));
    HttpResponse<String> r = new WebApp.Browser().get("/SAPIKS2/kwtest.css");
    assertEquals(200, r.statusCode());
    assertEquals("text/css", r.headers().firstValue("Content-Type").get());
    assertEquals("p { color: black }", r.body());

    WebApp.Browser b = new WebApp.Browser();
    // The same Browser opens an object first, so that the later request for a file that does not
    // exist is redirected to component_get for that object, with the file name as _COMP.
    assertEquals(200, b.get("/SAPIKS2/content_get.sap?_LOIO=A1000000000000000000000000000001&_CLASS=IWB1DOC").statusCode());
    r = b.get("/SAPIKS2/logo.gif");
    assertEquals(302, r.statusCode());
    String location = r.headers().firstValue("Location").get();
    assertTrue(location, location.matches(".*/SAPIKS2/component_get\\.sap\\?.*"));
    assertTrue(location, location.contains("_LOIO=A1000000000000000000000000000001"));
    assertTrue(location, location.contains("_COMP=logo.gif"));
    // get accepts either a URL starting with http or a path under the server base, so the Location
    // value works in both forms.
    r = b.get(location);
    assertEquals(200, r.statusCode());
    assertEquals("image/gif", r.headers().firstValue("Content-Type").get());
  }
}
