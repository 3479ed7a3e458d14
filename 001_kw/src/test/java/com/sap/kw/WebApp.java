package com.sap.kw;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web apps of the project (the main one at /SAPIKS2 and the link redirectors at /KW,
 * /SAPIrExtHelp and /) in one embedded Jetty on a loopback port, as the README's start runs them,
 * against the backend stand-in with the test data under src/test/resources/testdata. The main web
 * app runs from a copy of src/main/webapp, since the admin jobs write its configuration file.
 * Started once for all tests of the JVM.
 */
public class WebApp {

  private static Server server;
  private static String base;
  private static Path webappDir;
  private static ContextHandlerCollection contexts;

  /**
   * Synchronized with the null check, so the first caller starts the one server and every caller
   * gets the same base URL, without a trailing slash.
   */
  public static synchronized String start() throws Exception {
    if (server == null) {
      // Set before server.start, so the web apps find them when they come up.
      System.setProperty("kw.backend.data", Paths.get("src/test/resources/testdata/data.xml").toAbsolutePath().toString());
      System.setProperty("kw.users.file", Paths.get("src/test/resources/testdata/users.txt").toAbsolutePath().toString());
      System.setProperty("org.eclipse.jetty.LEVEL", "WARN");
      // A fresh copy for each JVM, so files written by admin jobs in an earlier run do not carry
      // over.
      webappDir = copy(Paths.get("src/main/webapp"), Paths.get("target/test-webapp"));
      // Relative paths resolve against the working directory, which must be the module directory.
      Path links = Paths.get("../003_links/src/main");
      server = new Server();
      // No port is set, so Jetty takes a free one; it can only be read after start.
      ServerConnector connector = new ServerConnector(server);
      connector.setHost("127.0.0.1");
      server.addConnector(connector);
      contexts = new ContextHandlerCollection();
      contexts.addHandler(context("/SAPIKS2", webappDir));
      contexts.addHandler(context("/KW", links.resolve("webapp")));
      contexts.addHandler(context("/SAPIrExtHelp", links.resolve("exthelp")));
      contexts.addHandler(context("/", links.resolve("root")));
      server.setHandler(contexts);
      server.start();
      base = "http://127.0.0.1:" + connector.getLocalPort();
    }
    return base;
  }

  /**
   * Runs the copy of the main web app once more at path, its front controller reading the config
   * file named (a path in the web app), and returns the base URL of the server.
   */
  public static synchronized String deploy(String path, String config) throws Exception {
    start();
    // One file per context path, e.g. /SAPIKS2-noconfig gives
    // target/override-SAPIKS2-noconfig.xml. Deploying the same path twice overwrites it.
    Path override = Paths.get("target/override" + path.replace('/', '-') + ".xml");
    // config goes into the XML as it is, so it must not hold characters special to XML. The
    // descriptor only sets the init parameter config of FrontController; the rest comes from the
    // web app's own web.xml.
    Files.write(override, ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><servlet>"
        + "<servlet-name>FrontController</servlet-name><init-param><param-name>config</param-name>"
        + "<param-value>" + config + "</param-value></init-param></servlet></web-app>").getBytes(StandardCharsets.UTF_8));
    WebAppContext context = context(path, webappDir);
    context.addOverrideDescriptor(override.toAbsolutePath().toString());
    contexts.addHandler(context);
    // The server is already running, so the new context is started here.
    context.start();
    return base;
  }

  /** The copy of the main web app that the server runs. */
  public static Path webappDir() {
    return webappDir;
  }

  private static WebAppContext context(String path, Path dir) {
    WebAppContext context = new WebAppContext(dir.toAbsolutePath().toString(), path);
    // The classes come from the test class path: target/classes and the module dependencies.
    context.setParentLoaderPriority(true);
    return context;
  }

  private static Path copy(Path from, Path to) throws IOException {
    if (Files.exists(to)) {
      try (Stream<Path> files = Files.walk(to)) {
        // Reverse order puts every path after its own children, so each directory is already empty
        // when it is deleted.
        files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
      }
    }
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        // Walk order puts a directory before its contents, so each target directory exists before
        // its files. The first path is from itself, which becomes to itself.
        Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    return to;
  }

  /** One browser: its own session cookies; redirects are not followed. */
  public static class Browser {
    /**
     * A cookie store of its own per Browser gives each one its own session. Redirects are never
     * followed, so tests see 302 and the Location header.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
        .followRedirects(HttpClient.Redirect.NEVER).build();
    private String authorization;

    /** Signs on to the sign-in stand-in with HTTP Basic credentials. */
    public Browser basic(String user, String password) {
      authorization = "Basic " + java.util.Base64.getEncoder()
          .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
      return this;
    }

    public HttpResponse<String> get(String path) throws Exception {
      return send(HttpRequest.newBuilder(uri(path)).GET());
    }

    /** Posts a form: names and values alternate. */
    public HttpResponse<String> post(String path, String... namesAndValues) throws Exception {
      StringBuilder form = new StringBuilder();
      // Names and values come in pairs; an odd count fails at i + 1.
      for (int i = 0; i < namesAndValues.length; i += 2) {
        form.append(i == 0 ? "" : "&").append(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8))
            .append('=').append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
      }
      return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    /**
     * Posts a multipart form, its type naming the charset of the body after the boundary: each
     * part is {name, value} or {name, file name, content type, content}.
     */
    public HttpResponse<String> postMultipart(String path, String[]... parts) throws Exception {
      // The boundary must not occur in any part.
      String boundary = "----kwtest" + System.nanoTime();
      StringBuilder body = new StringBuilder();
      for (String[] part : parts) {
        body.append("--").append(boundary).append("\r\n");
        if (part.length == 2) {
          // Names and values go in unencoded. Characters outside ISO-8859-1 turn into ? when the
          // body is encoded.
          body.append("Content-Disposition: form-data; name=\"").append(part[0]).append("\"\r\n\r\n").append(part[1]);
        } else {
          body.append("Content-Disposition: form-data; name=\"").append(part[0]).append("\"; filename=\"")
              .append(part[1]).append("\"\r\nContent-Type: ").append(part[2]).append("\r\n\r\n").append(part[3]);
        }
        body.append("\r\n");
      }
      body.append("--").append(boundary).append("--\r\n");
      return send(HttpRequest.newBuilder(uri(path))
          .header("Content-Type", "multipart/form-data; boundary=" + boundary + "; charset=ISO-8859-1")
          .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.ISO_8859_1)));
    }

    private URI uri(String path) throws Exception {
      // A full URL, e.g. from a Location header or from deploy, is used as it is. Any other path
      // is put behind the base, and the server is started if needed.
      return URI.create(path.startsWith("http") ? path : start() + path);
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
      if (authorization != null) {
        request.header("Authorization", authorization);
      }
      // The response is decoded as UTF-8, whatever charset it names.
      return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }
  }
}
