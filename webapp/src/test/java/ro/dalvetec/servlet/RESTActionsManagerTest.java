/*
 * Runs editor operations by class name against documents opened through the REST application.
 * After each run the test checks the HTTP answer and then either the editor state, read through
 * the shared document cache, or the saved file. The webapp starts with the file protocol enabled.
 * start writes a small DITA set: a map with a keydef, a sub map reached by mapref, a DITAVAL that
 * excludes the expert audience, and a project that gets a novice context from an included file.
 * Every operation goes through run. open creates a one-paragraph topic when the file is missing,
 * so selection offsets refer to that paragraph.
 */
package ro.dalvetec.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.servlet.patches.CaretPosition;
import ro.dalvetec.servlet.patches.Selection;

/**
 * The editor operations, run on open documents through the REST application.
 */
class RESTActionsManagerTest {

  /**
   * Package prefix of the operation classes; a simple class name appended to it gives the
   * className form field.
   */
  private static final String OPS = "ro.dalvetec.servlet.operation.";
  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * The same singleton the running webapp uses, so tests can read and change an open document
   * directly.
   */
  private static final ServletDocumentModelCache cache = ServletDocumentModelCache.getInstance();
  private static TestWebapp app;

  @BeforeAll
  static void start() throws Exception {
    app = TestWebapp.start(Map.of("file.protocol.enabled", "true"));
    // The map has four children in this order: a titled topicref, an expert-only topicref, a
    // mapref and a keydef. The sub map's entry is resolved through the home key back to
    // intro.dita.
    write("guide.ditamap", "<map><title>Guide</title><topicref href=\"intro.dita\" navtitle=\"Intro\"/>"
        + "<topicref href=\"expert.dita\" audience=\"expert\"/><mapref href=\"sub.ditamap\"/>"
        + "<keydef keys=\"home\" href=\"intro.dita\"/></map>");
    write("sub.ditamap", "<map><topicref keyref=\"home\"><topicmeta><navtitle>Home</navtitle></topicmeta></topicref></map>");
    // Excludes every element with audience=expert, which is why the second topicref is reported as
    // filtered out.
    write("novice.ditaval", "<val><prop att=\"audience\" val=\"expert\" action=\"exclude\"/></val>");
    // The project holds no context of its own. The novice context comes only through the include,
    // and its hrefs are relative to inc/.
    write("project.xml", "<project xmlns=\"https://www.dita-ot.org/project\"><include href=\"inc/common.xml\"/></project>");
    Files.createDirectories(app.dataDir().resolve("inc"));
    write("inc/common.xml", "<project xmlns=\"https://www.dita-ot.org/project\"><context id=\"novice\" name=\"Novice\">"
        + "<input href=\"../guide.ditamap\"/><profile><ditaval href=\"../novice.ditaval\"/></profile></context></project>");
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @Test
  void diffLicensingModeComesFromTheLicenceServer() throws Exception {
    // The answer body is the bare mode name, here NOT_LICENSED.
    HttpResponse<String> mode = run(open("diff.xml"), OPS + "GetDiffLicensingModeOperation", "{}", null);
    assertEquals(200, mode.statusCode());
    assertEquals("NOT_LICENSED", mode.body());
  }

  @Test
  void refreshSessionCookieGivesTheDocumentsSessionANewCookie() throws Exception {
    write("session.xml", "<topic/>");
    // Opens by posting the URL directly instead of calling open, because the test needs the
    // session cookie from this response.
    HttpResponse<String> opened = app.post("/rest/v27.1.0/doc/open", "url=" + encode(url("session.xml")));
    String cookie = TestWebapp.cookie(opened, "JSESSIONID");
    String docId = JSON.readTree(opened.body()).get("docId").asText();
    // The operation runs under the document's session cookie and answers 204 with a new cookie.
    HttpResponse<String> refreshed = app.post("/rest/v27.1.0/actions/operation/" + docId,
        "className=" + OPS + "RefreshSessionCookieOperation", "Cookie", "JSESSIONID=" + cookie);
    assertEquals(204, refreshed.statusCode());
    String newCookie = TestWebapp.cookie(refreshed, "JSESSIONID");
    assertNotEquals(cookie, newCookie);
    // The old cookie can no longer reach the document (400), while the new one can save it (204).
    assertEquals(400, app.post("/rest/v27.1.0/doc/save/" + docId, "", "Cookie", "JSESSIONID=" + cookie).statusCode());
    assertEquals(204, app.post("/rest/v27.1.0/doc/save/" + docId, "", "Cookie", "JSESSIONID=" + newCookie).statusCode());
  }

  @Test
  void setDitaMapAnswersTheFilteredTreeOrAnError() throws Exception {
    String docId = open("map.xml");
    // render:true asks for the tree to be returned in the response.
    String args = "{\"ditamap\":\"" + url("guide.ditamap") + "\",\"ditaval\":\"" + url("novice.ditaval") + "\",\"render\":true}";
    HttpResponse<String> tree = run(docId, OPS + "SetDitaMapOperation", args, null);
    JsonNode root = JSON.readTree(tree.body()).get("root");
    assertEquals("Guide", root.get("title").asText());
    assertEquals("MAP", root.get("nodeType").asText());
    JsonNode children = root.get("children");
    assertEquals("Intro", children.get(0).get("title").asText());
    assertEquals(url("intro.dita"), children.get(0).get("href").asText());
    // The expert topicref stays in the tree and is marked as filtered out by the DITAVAL.
    assertTrue(children.get(1).get("isFilteredOut").asBoolean());
    assertEquals("MAPREF", children.get(2).get("nodeType").asText());
    // The keyref in the sub map is resolved: its entry takes the navtitle from topicmeta and the
    // href of the home key's target.
    JsonNode home = children.get(2).get("children").get(0);
    assertEquals("Home", home.get("title").asText());
    assertEquals(url("intro.dita"), home.get("href").asText());
    assertEquals("KEYDEF", children.get(3).get("nodeType").asText());
    // Besides returning the tree, the operation stores the DITAVAL URL in the editing context.
    assertEquals(url("novice.ditaval"), context(docId, "dita.val.url"));

    // Without a ditamap argument the operation answers FAIL instead of an error status.
    assertEquals("FAIL", run(docId, OPS + "SetDitaMapOperation", "{\"render\":true}", null).body());
    // With the file protocol disabled, the same file URLs are refused with 400 and a JSON message.
    // The finally block turns the protocol back on for the other tests.
    app.setOptions(Map.of());
    try {
      HttpResponse<String> refused = run(docId, OPS + "SetDitaMapOperation", args, null);
      assertEquals(400, refused.statusCode());
      assertEquals("file protocol is disabled", JSON.readTree(refused.body()).get("message").asText());
    } finally {
      app.setOptions(Map.of("file.protocol.enabled", "true"));
    }
  }

  @Test
  void setDitaProjectContextSetsTheMapAndFilterOfTheIncludedContext() throws Exception {
    String docId = open("project-doc.xml");
    String args = "{\"ditaProjectUrl\":\"" + url("project.xml") + "\",\"ditaProjectContextId\":\"novice\"}";
    // Reaching the result means reading project.xml, following its include, finding the novice
    // context and resolving its input and ditaval hrefs against inc/.
    assertEquals("SUCCESS", run(docId, OPS + "SetDitaProjectContextOperation", args, null).body());
    assertEquals(url("guide.ditamap"), context(docId, "dita.map.url"));
    assertEquals(url("novice.ditaval"), context(docId, "dita.val.url"));

    // An unknown context has no map: the context is removed.
    assertEquals("SUCCESS", run(docId, OPS + "SetDitaProjectContextOperation", args.replace("novice", "expert"), null).body());
    // Both attributes are cleared rather than left over from the earlier call.
    assertNull(context(docId, "dita.map.url"));
    assertNull(context(docId, "dita.val.url"));
  }

  @Test
  void hideFilteredContentSetsAndRemovesTheRootPseudoClass() throws Exception {
    String docId = open("hide.xml");
    String operation = OPS + "SetHideFilteredContentOperation";
    // Answers 204 with no body. The flag is applied as a pseudo-class on the document's root
    // element.
    assertEquals(204, run(docId, operation, "{\"hide.filtered.content\":true}", null).statusCode());
    // Reads the flag straight from the editor model through the cache.
    Function<AuthorAccess, Boolean> hides = access -> access.getDocumentController().getAuthorDocumentNode()
        .getRootElement().hasPseudoClass("-oxy-hide-filtered-content");
    assertTrue(edit(docId, hides));
    // Setting the flag to false removes the pseudo-class.
    run(docId, operation, "{\"hide.filtered.content\":false}", null);
    assertFalse(edit(docId, hides));
  }

  @Test
  void insertExternalObjectInsertsAReferenceOfTheGivenOrGuessedType() throws Exception {
    String docId = open("insert.xml");
    String operation = OPS + "InsertExternalObjectOperation";
    // Node 3, offsets 2 to 2, is a caret after "te". With no type given, the .png URL is inserted
    // as an image element.
    assertEquals("success", run(docId, operation, "{\"url\":\"https://example.com/logo.png\"}", selection(3, 2, 2)).body());
    // A type with spaces around it is still accepted, and it gives an external html xref, inserted
    // at offset 0 before the text.
    run(docId, operation, "{\"url\":\"https://example.com/\",\"type\":\" web_reference \"}", selection(3, 0, 0));
    save(docId);
    // The xref is at the start and the image sits between "te" and "xt", because the first
    // insertion was at offset 2 and the second at 0.
    assertEquals("<topic><p><xref href=\"https://example.com/\" format=\"html\" scope=\"external\"/>te"
        + "<image href=\"https://example.com/logo.png\"/>xt</p></topic>", saved("insert.xml"));
  }

  @Test
  void colorHighlightIsSavedWithTheDocumentAndToggled() throws Exception {
    String docId = open("highlight.xml");
    String operation = OPS + "colorhighlight.AddColorHighlightOperation";
    // Highlights offsets 0 to 2, which is "te".
    assertEquals("OK", run(docId, operation, "{\"color\":\"yellow\"}", selection(3, 0, 2)).body());
    // A touching range of the same colour, 2 to 3, joins the first one, so a single highlight
    // spans "tex".
    run(docId, operation, "{\"color\":\"yellow\"}", selection(3, 2, 3));
    save(docId);
    // The highlight is stored as processing instructions around the text, which is how it survives
    // a save.
    String highlighted = "<topic><p><?highlight-start type=\"oxy_content_highlight\" color=\"yellow\"?>tex<?highlight-end?>t</p></topic>";
    assertEquals(highlighted, saved("highlight.xml"));

    // Read back when opened again; the same colour inside it keeps it, no colour clears it.
    String reopened = open("highlight.xml");
    // After reopening, the file still matches the earlier output exactly.
    run(reopened, operation, "{\"color\":\"yellow\"}", selection(3, 1, 2));
    save(reopened);
    assertEquals(highlighted, saved("highlight.xml"));
    // The range 0 to 3 covers the whole highlighted span, so only the plain text is left.
    run(reopened, operation, "{\"color\":null}", selection(3, 0, 3));
    save(reopened);
    assertEquals("<topic><p>text</p></topic>", saved("highlight.xml"));

  }

  @Test
  void onlyRestSafeOperationsRunAndOnlyOnNodesThatExist() throws Exception {
    // An operation class that is not allowed over REST is refused before it runs, with 403 and an
    // errorType in the JSON body.
    HttpResponse<String> refused = run(open("refused.xml"), OPS + "SetDitaContextOperationBase", "{}", null);
    assertEquals(403, refused.statusCode());
    assertEquals("operation_not_allowed", JSON.readTree(refused.body()).get("errorType").asText());
    // Node 99 does not exist in the one-paragraph topic, so the selection is rejected with 400 and
    // bad_selection.
    refused = run(open("refused.xml"), OPS + "InsertExternalObjectOperation", "{}", selection(99, 0, 0));
    assertEquals(List.of(400, "bad_selection"), List.of(refused.statusCode(), JSON.readTree(refused.body()).get("errorType").asText()));
  }

  private static void write(String name, String content) throws Exception {
    // Overwrites any existing file. The parent directory must already exist.
    Files.writeString(app.dataDir().resolve(name), content);
  }

  private static String url(String name) throws Exception {
    // Gives the file: URL string of a data-directory file, the same form the operations and the
    // editing context report, so the two can be compared.
    return app.dataDir().resolve(name).toUri().toURL().toExternalForm();
  }

  private static String saved(String name) throws Exception {
    // Removes the XML declaration and the newline that saving adds, so assertions compare only the
    // content.
    return Files.readString(app.dataDir().resolve(name)).replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n", "");
  }

  private static String open(String name) throws Exception {
    // Writes a fresh topic only when the file is missing, so reopening a saved file, as the
    // highlight test does, keeps its content.
    if (!Files.exists(app.dataDir().resolve(name))) {
      write(name, "<topic><p>text</p></topic>");
    }
    return app.open(app.dataDir().resolve(name));
  }

  private static void save(String docId) throws Exception {
    // Saving posts an empty form and expects 204.
    assertEquals(204, app.post("/rest/v27.1.0/doc/save/" + docId, "").statusCode());
  }

  private static Object context(String docId, String attribute) {
    // Returns null when the attribute is not set.
    return edit(docId, access -> access.getEditorAccess().getEditingContext().getAttribute(attribute));
  }

  /**
   * Each cache lookup is paired with a release in finally, so the document is released even if the
   * function throws.
   */
  private static <T> T edit(String docId, Function<AuthorAccess, T> edit) {
    try {
      return edit.apply(cache.getDocumentModelById(docId).getAuthorDocumentModel().getAuthorAccess());
    } finally {
      cache.releaseDocument(docId);
    }
  }

  /** A selection from start to end after the start of a node (3: a new document's paragraph). */
  private static String selection(long node, int start, int end) throws Exception {
    // Serialised to JSON, the form the selection field takes. Equal start and end give a caret.
    return JSON.writeValueAsString(new Selection(new CaretPosition(node, 0, start), new CaretPosition(node, 0, end)));
  }

  private static HttpResponse<String> run(String docId, String className, String args, String selection) throws Exception {
    // The selection is encoded twice, so after the form body is decoded it still arrives
    // URL-encoded. args is encoded once.
    return app.post("/rest/v27.1.0/actions/operation/" + docId, "className=" + className + "&args=" + encode(args)
        + (selection == null ? "" : "&selection=" + encode(encode(selection))));
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

}
