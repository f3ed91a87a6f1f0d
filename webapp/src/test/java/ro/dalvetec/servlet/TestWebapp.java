package ro.dalvetec.servlet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;

import com.fasterxml.jackson.databind.ObjectMapper;

import ro.dalvetec.exml.options.Options;
import ro.dalvetec.servlet.config.CsrfFilter;
import ro.dalvetec.servlet.config.WebappStartListener;

/**
 * The webapp in an embedded Tomcat 9, for tests: <code>src/main/webapp</code> with its
 * <code>web.xml</code>, <code>target/classes</code> as <code>WEB-INF/classes</code>, the test
 * class path as the parent class loader (asked first, so tests and webapp share classes), a
 * random free port on localhost and a new data folder.
 *
 * <pre>
 * try (TestWebapp app = TestWebapp.start(Map.of("use_csp_header", "true"))) {
 *   HttpResponse&lt;String&gt; response = app.get("/app/oxygen.html");
 * }
 * </pre>
 */
public final class TestWebapp implements AutoCloseable {

  private final Path root;
  private final Tomcat tomcat;
  private final Context context;
  private final HttpClient client = HttpClient.newHttpClient();

  private TestWebapp(Path root, Tomcat tomcat, Context context) {
    this.root = root;
    this.tomcat = tomcat;
    this.context = context;
  }

  /**
   * @param options The options, written to the options file of the data folder before the start.
   * @return The started webapp.
   * @throws Exception When it cannot start.
   */
  public static TestWebapp start(Map<String, String> options) throws Exception {
    return start(options, context -> {});
  }

  /**
   * @param options The options, written to the options file of the data folder before the start.
   * @param beforeStart Called with the context before the start (to add test servlets, say).
   * @return The started webapp.
   * @throws Exception When it cannot start.
   */
  public static TestWebapp start(Map<String, String> options, Consumer<Context> beforeStart) throws Exception {
    Path root = Files.createTempDirectory("webapp-test");
    Path dataDir = Files.createDirectories(root.resolve("data"));
    writeOptions(dataDir, options);

    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(root.resolve("tomcat").toString());
    tomcat.setHostname("localhost");
    tomcat.setPort(0);
    tomcat.getConnector();
    Context context = tomcat.addWebapp("/webapp", new File("src/main/webapp").getAbsolutePath());
    // No JSP here: drop the JSP servlet of Tomcat's defaults.
    context.addLifecycleListener(event -> {
      if (Lifecycle.BEFORE_START_EVENT.equals(event.getType()) && context.findChild("jsp") != null) {
        context.removeChild(context.findChild("jsp"));
      }
    });
    WebResourceRoot resources = new StandardRoot(context);
    resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes",
        new File("target/classes").getAbsolutePath(), "/"));
    context.setResources(resources);
    context.setParentClassLoader(TestWebapp.class.getClassLoader());
    WebappLoader loader = new WebappLoader();
    loader.setDelegate(true);
    context.setLoader(loader);
    ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
    context.addParameter(WebappStartListener.DATA_DIR_SETTING, dataDir.toString());
    beforeStart.accept(context);
    tomcat.start();
    if (!context.getState().isAvailable()) {
      tomcat.stop();
      throw new IllegalStateException("The webapp did not start, see the log.");
    }
    return new TestWebapp(root, tomcat, context);
  }

  /**
   * @param lines The lines of the admin users file.
   * @return What writes them to the users file of the data folder, before the start.
   */
  public static Consumer<Context> users(String... lines) {
    return context -> {
      try {
        Files.write(Path.of(context.findParameter(WebappStartListener.DATA_DIR_SETTING),
            WebappStartListener.USERS_FILE_NAME), Arrays.asList(lines));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    };
  }

  /**
   * Writes the options file of the data folder and reads it again.
   *
   * @param options The options.
   * @throws IOException When the file cannot be written.
   */
  public void setOptions(Map<String, String> options) throws IOException {
    Path dataDir = dataDir();
    writeOptions(dataDir, options);
    Options.getInstance().setOptionsFile(dataDir.resolve(Options.FILE_NAME).toFile());
  }

  private static void writeOptions(Path dataDir, Map<String, String> options) throws IOException {
    Properties properties = new Properties();
    properties.putAll(options);
    try (OutputStream out = Files.newOutputStream(dataDir.resolve(Options.FILE_NAME))) {
      properties.store(out, null);
    }
  }

  /**
   * @return The data folder.
   */
  public Path dataDir() {
    return root.resolve("data");
  }

  /**
   * @return The webapp's context.
   */
  public Context context() {
    return context;
  }

  /**
   * @param path A path in the webapp, such as "/app/oxygen.html".
   * @return Its URI on localhost.
   */
  public URI uri(String path) {
    return URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/webapp" + path);
  }

  /**
   * @param path A path in the webapp.
   * @param headers Header names and values, alternating.
   * @return The response to a GET.
   * @throws Exception When the request fails.
   */
  public HttpResponse<String> get(String path, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(uri(path));
    if (headers.length > 0) {
      request.headers(headers);
    }
    return send(request);
  }

  /**
   * @param path A path in the webapp.
   * @param form The form, URL-encoded.
   * @param headers More header names and values, alternating.
   * @return The response to a POST of the form, with the header that the CSRF filter asks for.
   * @throws Exception When the request fails.
   */
  public HttpResponse<String> post(String path, String form, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(form))
        .header("Content-Type", "application/x-www-form-urlencoded").header(CsrfFilter.CSRF_HEADER, "XMLHttpRequest");
    if (headers.length > 0) {
      request.headers(headers);
    }
    return send(request);
  }

  /**
   * @param file A document.
   * @return The id of the document opened by its <code>file:</code> URL.
   * @throws Exception When the request fails.
   */
  public String open(Path file) throws Exception {
    HttpResponse<String> opened = post("/rest/v27.1.0/doc/open",
        "url=" + URLEncoder.encode(file.toUri().toURL().toExternalForm(), StandardCharsets.UTF_8));
    return new ObjectMapper().readTree(opened.body()).get("docId").asText();
  }

  /**
   * @param request A request.
   * @return Its response (redirects are not followed).
   * @throws Exception When the request fails.
   */
  public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * @param response A response.
   * @param name A cookie name.
   * @return The value that the response sets for the cookie (the last one), or <code>null</code>.
   */
  public static String cookie(HttpResponse<?> response, String name) {
    return response.headers().allValues("Set-Cookie").stream()
        .filter(header -> header.startsWith(name + "="))
        .map(header -> header.substring(name.length() + 1).split(";", 2)[0])
        .reduce((first, second) -> second)
        .orElse(null);
  }

  @Override
  public void close() throws Exception {
    tomcat.stop();
    tomcat.destroy();
    try (Stream<Path> paths = Files.walk(root)) {
      paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
  }
}
