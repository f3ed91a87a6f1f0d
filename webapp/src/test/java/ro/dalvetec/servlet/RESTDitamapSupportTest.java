/*
 * Queries the ditamap endpoints of the REST application. They return the filtered tree of a map, a
 * single node looked up by href with an optional index path, and titles for a batch of entries.
 * start enables the file protocol and writes a map whose Intro topic has two children, one of them
 * excluded by the DITAVAL, followed by a mapref to a sub map with a FAQ entry. The map and ditaval
 * query string is built once and put in front of each request's own parameters.
 */
package ro.dalvetec.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The tree of a DITA map with its DITAVAL, an element found by href and entry titles, through the
 * REST application.
 */
class RESTDitamapSupportTest {

  private static final ObjectMapper JSON = new ObjectMapper();
  private static TestWebapp app;
  /**
   * Query string "?map=...&ditaval=..." shared by all requests; each URL in it is form-encoded.
   */
  private static String map;

  @BeforeAll
  static void start() throws Exception {
    app = TestWebapp.start(Map.of("file.protocol.enabled", "true"));
    // In the index paths used below, the first 0 is the root, so 0,0,0 is Install and 0,1,0 is FAQ
    // inside the mapref.
    write("guide.ditamap", "<map><title>Guide</title><topicref href=\"intro.dita\" navtitle=\"Intro\">"
        + "<topicref href=\"install.dita\" navtitle=\"Install\"/><topicref href=\"expert.dita\" audience=\"expert\"/>"
        + "</topicref><mapref href=\"sub.ditamap\"/></map>");
    write("sub.ditamap", "<map><topicref href=\"faq.dita\"><topicmeta><navtitle>FAQ</navtitle></topicmeta></topicref></map>");
    write("novice.ditaval", "<val><prop att=\"audience\" val=\"expert\" action=\"exclude\"/></val>");
    map = "?map=" + encode(url("guide.ditamap")) + "&ditaval=" + encode(url("novice.ditaval"));
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @Test
  void treeOfAMapWithItsFilter() throws Exception {
    JsonNode tree = get("tree" + map);
    // The answer echoes the map URL next to the root node.
    assertEquals(url("guide.ditamap"), tree.get("ditamapUrl").asText());
    JsonNode root = tree.get("root");
    assertEquals("Guide", root.get("title").asText());
    JsonNode intro = root.get("children").get(0);
    assertEquals(url("intro.dita"), intro.get("href").asText());
    assertEquals("Install", intro.get("children").get(0).get("title").asText());
    JsonNode expert = intro.get("children").get(1);
    // The filtered entry stays in the tree and is marked, and no title is computed for it.
    assertTrue(expert.get("isFilteredOut").asBoolean());
    assertFalse(expert.has("titleComputed"));
    JsonNode mapref = root.get("children").get(1);
    assertEquals("MAPREF", mapref.get("nodeType").asText());
    assertEquals("FAQ", mapref.get("children").get(0).get("title").asText());
    // A map that does not exist answers 404.
    assertEquals(404, app.get("/rest/v27.1.0/ditamap/tree?map=" + encode(url("none.ditamap"))).statusCode());
  }

  @Test
  void elementFoundByHrefThroughItsPathOrASearch() throws Exception {
    String install = "&href=" + encode(url("install.dita"));
    // A path that leads to the entry with the given href finds it directly.
    assertEquals("Install", get("node" + map + install + "&path=0,0,0").get("root").get("title").asText());
    // A stale path or none: searched for in the map.
    assertEquals("Install", get("node" + map + install + "&path=0,1").get("root").get("title").asText());
    // With no path at all, the search also finds an entry that has children of its own.
    assertEquals("Intro", get("node" + map + "&href=" + encode(url("intro.dita"))).get("root").get("title").asText());
    // The content of referenced maps is found only through its path.
    String faq = "node" + map + "&href=" + encode(url("faq.dita"));
    assertEquals("FAQ", get(faq + "&path=0,1,0").get("root").get("title").asText());
    // The same request with no path answers 404.
    assertEquals(404, app.get("/rest/v27.1.0/ditamap/" + faq).statusCode());
  }

  @Test
  void titlesOfMapEntries() throws Exception {
    // Three entries: two with path hints, and one for a file that is not in the map and has no
    // hint. Each answer is matched to its entry by nodeID.
    String entries = "[{\"nodeID\":7,\"href\":\"" + url("install.dita") + "\",\"pathHint\":[0,0,0]},"
        + "{\"nodeID\":8,\"href\":\"" + url("expert.dita") + "\",\"pathHint\":[0,0,1]},"
        + "{\"nodeID\":9,\"href\":\"" + url("none.dita") + "\"}]";
    // Built by hand with the X-Requested-With header, which the REST application's CSRF check
    // looks for on posts, and a JSON body.
    JsonNode titles = JSON.readTree(app.send(HttpRequest.newBuilder(app.uri("/rest/v27.1.0/ditamap/titles" + map))
        .header("X-Requested-With", "XMLHttpRequest").header("Content-Type", "application/json")
        .POST(BodyPublishers.ofString(entries))).body());
    // A found entry gets its title from the map, its URL as the tooltip, and isFinal true.
    assertEquals("{\"nodeID\":7,\"title\":\"Install\",\"tooltip\":\"" + url("install.dita")
        + "\",\"missingOrIncomplete\":false,\"isFinal\":true}", titles.get(0).toString());
    // The excluded entry falls back to its file name and is not final.
    assertEquals("expert.dita", titles.get(1).get("title").asText());
    assertFalse(titles.get(1).get("isFinal").asBoolean());
    // An entry whose file is not in the map is flagged as missing or incomplete.
    assertTrue(titles.get(2).get("missingOrIncomplete").asBoolean());
  }

  private static JsonNode get(String path) throws Exception {
    // Parses the JSON answer of a GET under the ditamap path. Status codes are checked separately
    // with app.get.
    return JSON.readTree(app.get("/rest/v27.1.0/ditamap/" + path).body());
  }

  private static void write(String name, String content) throws Exception {
    Files.writeString(app.dataDir().resolve(name), content);
  }

  private static String url(String name) throws Exception {
    // Gives the file: URL string, the form the endpoint reports back in href and ditamapUrl.
    return app.dataDir().resolve(name).toUri().toURL().toExternalForm();
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
