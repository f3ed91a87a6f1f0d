/*
 * Starts the webapp once for the whole class, with one plugin and one framework written into the
 * data folder before the start and another of each created after it. The tests then check plugin
 * assets served as JavaScript or CSS, with and without gzip, the public status report and its list
 * of what was added after the start, the gauges in the monitoring registry, and the health check.
 * The memory check runs in a separate JVM through main, because it depends on heap settings. The
 * health test shuts down the validation pool for good, so it affects every test of this class that
 * runs after it.
 */
package ro.dalvetec.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;

import ro.dalvetec.servlet.config.WebappStartListener;
import ro.dalvetec.servlet.monitoring.MonitoringManager;
import ro.dalvetec.servlet.validation.AuthorDocumentAsyncValidator;

/**
 * The REST application through web.xml: a plugin and a framework are in the data folder at start,
 * another of each is added after.
 */
class RestApplicationTest {

  private static TestWebapp app;

  @BeforeAll
  static void start() throws Exception {
    // The hook runs before tomcat.start(), so p1 and f1 are present when the webapp loads.
    app = TestWebapp.start(Map.of(), context -> {
      try {
        Path data = Path.of(context.findParameter(WebappStartListener.DATA_DIR_SETTING));
        Files.createDirectories(data.resolve("plugins/p1/web"));
        Files.writeString(data.resolve("plugins/p1/web/p1.js"), "var p1 = 1;");
        Files.writeString(data.resolve("plugins/p1/p1.css"), ".p1 {}");
        Files.createDirectories(data.resolve("frameworks/f1"));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // Created only after the start, so the status report lists p2 and f2 as not loaded.
    Files.createDirectories(app.dataDir().resolve("plugins/p2"));
    Files.createDirectories(app.dataDir().resolve("frameworks/f2"));
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @Test
  void providersApply() throws Exception {
    HttpResponse<byte[]> gzipped = HttpClient.newHttpClient().send(HttpRequest.newBuilder(app.uri("/rest/load/plugins/plugins.js"))
        .header("Accept-Encoding", "gzip").build(), HttpResponse.BodyHandlers.ofByteArray());
    assertEquals("gzip", gzipped.headers().firstValue("Content-Encoding").orElse(null));
    // The served script ends in a newline that p1.js does not have.
    assertEquals("var p1 = 1;\n", new String(new GZIPInputStream(new ByteArrayInputStream(gzipped.body())).readAllBytes(),
        StandardCharsets.UTF_8));

    // The same asset is refused with 403 when the request carries this User-Agent.
    assertEquals(403, app.get("/rest/load/plugins/plugins.css", "User-Agent", "Oxygen/27.1").statusCode());
    assertEquals(404, app.get("/rest/no-such-resource").statusCode());
  }

  @Test
  void pluginAssets() throws Exception {
    HttpResponse<String> js = app.get("/rest/load/plugins/plugins.js");
    assertEquals("text/javascript;charset=utf-8", js.headers().firstValue("Content-Type").orElse("").replace(" ", ""));
    assertEquals("var p1 = 1;\n", js.body());
    assertEquals(".p1 {}\n", app.get("/rest/load/plugins/plugins.css").body());
  }

  @Test
  void reportListsWhatIsNotLoaded() throws Exception {
    Map<?, ?> report = new ObjectMapper().readValue(app.get("/rest-public/status").body(), Map.class);
    // The report includes the server JVM's system properties, and here that JVM is the test JVM.
    assertEquals(System.getProperty("java.version"), ((Map<?, ?>) report.get("systemProperties")).get("java.version"));
    assertEquals(List.of("p2"), report.get("plugins"));
    assertEquals(List.of("f2"), report.get("frameworks"));
  }

  @Test
  void monitoringRegistryHasTheGauges() {
    MetricRegistry registry = (MetricRegistry) app.context().getServletContext()
        .getAttribute(MonitoringManager.METRICS_REGISTRY_ATTR);
    Map<String, Gauge> gauges = registry.getGauges();
    assertTrue(gauges.keySet().containsAll(List.of("disk", "users", "websockets", "validation.waiting",
        "validation.active", "validation.completed", "documents.opened", "documents.closed", "documents.open")),
        gauges.keySet().toString());
    // No test in this class opens a session or a websocket, so both counts stay at 0.
    assertEquals(0, gauges.get("users").getValue());
    assertEquals(0, gauges.get("websockets").getValue());
    double disk = (Double) gauges.get("disk").getValue();
    // The disk gauge is a percentage, so a positive value no greater than 100 is accepted.
    assertTrue(disk > 0 && disk <= 100, "disk " + disk);
  }

  /**
   * Run in a JVM of its own (see the test below).
   *
   * @param args None.
   */
  public static void main(String[] args) {
    // The exit status carries the result back to memoryIsOkWhileTheHeapCanGrow: 0 when the memory
    // is OK, 1 when not.
    System.exit(new RESTStatus().isMemoryOK() ? 0 : 1);
  }

  @Test
  void memoryIsOkWhileTheHeapCanGrow() throws Exception {
    // The heap is kept nearly full, far below its maximum.
    Process jvm = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-XX:+UseSerialGC", "-Xms8m", "-Xmx512m", "-XX:MinHeapFreeRatio=1", "-XX:MaxHeapFreeRatio=5",
        "-cp", System.getProperty("java.class.path"), RestApplicationTest.class.getName()).inheritIO().start();
    // The free-ratio flags keep the committed heap close to what is used, while -Xmx512m leaves
    // plenty of room, so the check passes only if it allows for that room to grow.
    assertEquals(0, jvm.waitFor());
  }

  /**
   * The validation pool stays stopped for the rest of this test class (each class has a JVM of its own).
   */
  @Test
  void healthTurnsUnavailableWhenTheValidationPoolStops() throws Exception {
    HttpResponse<String> ok = app.get("/rest-public/status/overview");
    assertEquals(200, ok.statusCode());
    assertEquals("OK", ok.body());
    // no-store stops the health answer from being cached, so every probe reaches the server.
    assertTrue(ok.headers().firstValue("Cache-Control").orElse("").contains("no-store"));

    // Nothing restarts the pool, so from here on the health check answers 503.
    AuthorDocumentAsyncValidator.getThreadPool().shutdown();
    HttpResponse<String> unavailable = app.get("/rest-public/status/overview");
    assertEquals(503, unavailable.statusCode());
    assertEquals("Validation thread pool stopped working\n", unavailable.body());
  }
}
