/*
 * Runs the spell checker's REST endpoints against a small document that is written and opened
 * again before each test, so a replacement made by one test never reaches the next. Each problem
 * found carries the word, its start and end positions as a node id plus a distance inside that
 * node, its suggestions and its language. One test checks the whole document, one a list of node
 * ids, and one the word at a single position. The replace tests post the old word, the new word
 * and either a caret or a start position, then read the document's serialized content back from
 * the model cache.
 */
package ro.dalvetec.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Lists;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Spell checking of an open document through the REST application. Node ids: document 1, topic 2,
 * title 3, p 4, b 5 (hidden). The p starts at 21, "wrod" at 27.
 */
class RESTSpellCheckerTest {

  /**
   * All spell checker calls share this prefix; the document id or "suggestions" is appended to it.
   */
  private static final String SPELL = "/rest/v27.1.0/spellchecker/";
  private static final ObjectMapper JSON = new ObjectMapper();
  private static TestWebapp app;
  private String docId;

  @BeforeAll
  static void start() throws Exception {
    // The option is set because documents are opened by their file: URL.
    app = TestWebapp.start(Map.of("file.protocol.enabled", "true"));
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @BeforeEach
  void open() throws Exception {
    // Each test overwrites doc.xml and opens it again, which gives it a fresh docId.
    Path file = Files.writeString(app.dataDir().resolve("doc.xml"),
        "<topic><title>A misspeled title</title><p>Some wrod here <b hidden=''>hiddn</b> text</p></topic>");
    docId = app.open(file);
  }

  @Test
  void wholeDocument() throws Exception {
    JsonNode answer = JSON.readTree(app.get(SPELL + docId).body());
    // With no node ids given, every problem is grouped under the document node "1", so that is the
    // only key.
    assertEquals(List.of("1"), Lists.newArrayList(answer.fieldNames()));
    JsonNode misspeled = answer.get("1").get(0);
    assertEquals("misspeled", misspeled.get("word").asText());
    // Distances count from the start of the title's text: "A " is 2 characters, so "misspeled"
    // starts at 2 and ends at 2 + 9 = 11.
    assertEquals("{\"distance\":2,\"nodeId\":3,\"sentinelType\":0}", misspeled.get("startPosition").toString());
    assertEquals("{\"distance\":11,\"nodeId\":3,\"sentinelType\":0}", misspeled.get("endPosition").toString());
    assertEquals("misspelled", misspeled.get("suggestions").get(0).asText());
    assertEquals("en_US", misspeled.get("languageIsoName").asText());
    assertEquals(5, misspeled.get("startOffset").asInt());
    assertEquals("wrod", answer.get("1").get(1).get("word").asText());
    // The hidden word is left out.
    assertEquals(2, answer.get("1").size());
  }

  @Test
  void someNodes() throws Exception {
    // Posting node ids returns the problems grouped under each id asked for, here the title (3)
    // and the p (4).
    JsonNode problems = JSON.readTree(post(SPELL + docId, "application/json", "[3, 4]").body());
    assertEquals("misspeled", problems.get("3").get(0).get("word").asText());
    // The p holds "wrod" and the hidden "hiddn", but only "wrod" is reported.
    assertEquals(1, problems.get("4").size());
    // "Some " is 5 characters, so "wrod" starts at distance 5 in the p.
    assertEquals("{\"distance\":5,\"nodeId\":4,\"sentinelType\":0}", problems.get("4").get(0).get("startPosition").toString());
  }

  @Test
  void suggestionsAtAPosition() throws Exception {
    // Distance 7 falls inside "wrod", which spans distances 5 to 9, so the word around that
    // position is returned.
    JsonNode suggestions = JSON.readTree(post(SPELL + "suggestions", "application/x-www-form-urlencoded",
        "docId=" + docId + "&nodeId=4&sentinelType=0&distance=7").body());
    assertEquals("wrod", suggestions.get("word").asText());
    assertEquals("{\"distance\":5,\"nodeId\":4,\"sentinelType\":0}", suggestions.get("startPosition").toString());
    assertEquals("word", suggestions.get("suggestions").get(0).asText());
  }

  @Test
  void replaceTheWordAtTheCaretThenOneThatChanged() throws Exception {
    // The caret right after "wrod", no start position.
    JsonNode update = JSON.readTree(replace("\"caretPosition\":{\"nodeId\":4,\"sentinelType\":0,\"distance\":9}").body());
    // Only the part that differs is reported: "wrod" and "word" share "w" before it and "d" after
    // it, so "ro" is removed and "or" inserted.
    assertEquals("ro", update.get("removed").asText());
    assertEquals("or", update.get("inserted").asText());
    assertEquals(4, update.get("selection").get("endReferenceNodeId").asInt());
    // Both words are 4 characters long, so the selection still ends at distance 9, after the new
    // word.
    assertEquals(9, update.get("selection").get("endDistance").asInt());
    assertEquals(0, update.get("messages").size());
    assertTrue(content().contains("<p>Some word here"));

    // "wrod" no longer stands at distance 5, so the second replace changes nothing and returns a
    // message instead.
    update = JSON.readTree(replace("\"startPosition\":{\"nodeId\":4,\"sentinelType\":0,\"distance\":5}").body());
    assertEquals(null, update.get("removed"));
    assertEquals("{\"type\":1,\"title\":null,\"message\":\"Document changed since replace operation started.\",\"closable\":true}",
        update.get("messages").get(0).toString());
  }

  @Test
  void replaceTheWordThatEndsTheDocumentAtTheCaret() throws Exception {
    // In this document the ids are document 1, topic 2 and p 3, and "Some wrod" is 9 characters,
    // so the caret at distance 9 is at the very end of the document.
    docId = app.open(Files.writeString(app.dataDir().resolve("end.xml"), "<topic><p>Some wrod</p></topic>"));
    JsonNode update = JSON.readTree(replace("\"caretPosition\":{\"nodeId\":3,\"sentinelType\":0,\"distance\":9}").body());
    assertEquals(0, update.get("messages").size());
    assertTrue(content().contains("<p>Some word</p>"));
  }

  private String content() throws Exception {
    // The model comes from the cache that the REST calls use, so the content read here includes
    // their edits.
    ServletDocumentModel model = ServletDocumentModelCache.getInstance().getDocumentModelById(docId);
    try (InputStream in = model.getAuthorDocumentModel().getAuthorAccess().getEditorAccess().createContentInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } finally {
      // The finally releases the document taken from the cache even when reading its content
      // fails.
      ServletDocumentModelCache.getInstance().releaseDocument(docId);
    }
  }

  private HttpResponse<String> replace(String position) throws Exception {
    // The body is built by hand as JSON; position supplies the last field, either a caret or a
    // start position.
    return post(SPELL + "suggestions/replace", "application/json",
        "{\"docId\":\"" + docId + "\",\"oldWord\":\"wrod\",\"newWord\":\"word\"," + position + "}");
  }

  private static HttpResponse<String> post(String path, String type, String body) throws Exception {
    // Unlike TestWebapp.post, the caller picks the content type, so JSON bodies can be sent; the
    // header carries the same XMLHttpRequest value that TestWebapp.post sends.
    return app.send(HttpRequest.newBuilder(app.uri(path)).header("X-Requested-With", "XMLHttpRequest")
        .header("Content-Type", type).POST(BodyPublishers.ofString(body)));
  }
}
