/*
 * Loads assets through the REST load endpoint and checks the body, content type, caching headers
 * and refusals. All requests share one session cookie, taken in start from a first request for an
 * asset that does not exist. load sends that cookie on every later request, or an empty Cookie
 * header before it is set. Assets are named in three ways: "@" for paths under the data
 * directory's frameworks folder, a leading "/" for class path resources, and a full URL for other
 * files.
 */
package ro.dalvetec.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Assets served through the REST application: framework files, class path images and CMS files.
 */
class RESTAssetLoaderTest {

  private static TestWebapp app;
  private static String session;

  @BeforeAll
  static void start() throws Exception {
    app = TestWebapp.start(Map.of());
    // The first response of a session is never cached.
    session = "JSESSIONID=" + TestWebapp.cookie(load("@none"), "JSESSIONID");
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @Test
  void assetsWithTheirContentTypeAndCaching() throws Exception {
    // Created at test time and served from the frameworks folder with a long max-age.
    Files.writeString(Files.createDirectories(app.dataDir().resolve("frameworks/dita/css")).resolve("map.css"), "map {}");
    HttpResponse<String> framework = load("@dita/css/map.css");
    assertEquals("map {}", framework.body());
    assertEquals("text/css;charset=utf-8", framework.headers().firstValue("Content-Type").get());
    assertEquals("no-transform, max-age=10000000", framework.headers().firstValue("Cache-Control").get());

    // A class path image under /images gets the same long caching as framework files.
    HttpResponse<String> image = load("/images/logo.svg");
    assertTrue(image.body().startsWith("<svg"));
    assertEquals("image/svg+xml;charset=utf-8", image.headers().firstValue("Content-Type").get());
    assertEquals("no-transform, max-age=10000000", image.headers().firstValue("Cache-Control").get());

    // A URL to another page of the webapp is fetched as a CMS file. It gets a generic content type
    // and no-store, so it is not cached like framework assets.
    HttpResponse<String> cms = load(app.uri("/app/oxygen.html").toString());
    assertEquals(200, cms.statusCode());
    assertEquals("application/octet-stream", cms.headers().firstValue("Content-Type").get());
    assertTrue(cms.headers().firstValue("Cache-Control").get().contains("no-store"));
  }

  @Test
  void otherClassPathResourcesAreForbiddenAndMissingAssetsNotFound() throws Exception {
    // A class file exists on the class path but is outside the allowed resources, so it answers
    // 403, not 404.
    assertEquals(403, load("/ro/dalvetec/servlet/RESTAssetLoader.class").statusCode());
    assertEquals(404, load("/images/none.png").statusCode());
    assertEquals(404, load("@dita/none.css").statusCode());
    // Outside the frameworks, while the file protocol is disabled.
    assertEquals(404, load("@../" + app.dataDir().relativize(app.dataDir().resolve("options.properties"))).statusCode());
    // A folder whose name starts with "frameworks" but sits beside it is still outside, so its
    // file is not served.
    Files.writeString(Files.createDirectories(app.dataDir().resolve("frameworks-extra")).resolve("secret.txt"), "x");
    assertEquals(404, load("@../frameworks-extra/secret.txt").statusCode());
  }

  private static HttpResponse<String> load(String asset) throws Exception {
    // The Cookie header falls back to empty while start is still creating the session.
    return app.get("/rest/v27.1.0/load/asset?url=" + URLEncoder.encode(asset, StandardCharsets.UTF_8),
        "Cookie", session == null ? "" : session);
  }
}
