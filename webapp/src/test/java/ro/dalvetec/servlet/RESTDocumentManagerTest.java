/*
 * Exercises the document endpoints under the doc path: open by URL, save, save-as, dispose and
 * template, with the file protocol enabled. Each test checks the HTTP answer and, through the
 * shared document cache, the model on the server. Each test writes its own one-paragraph topic
 * with doc and opens it with app.open. Where content must change, edit changes it directly through
 * the cache and always releases the document. Also covered are the closed-documents metric, the
 * per-user clipboard store and variable expansion in framework templates.
 */
package ro.dalvetec.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;

import ro.dalvetec.ecss.component.AuthorClipboardObject;
import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.servlet.datastore.UserStore;
import ro.dalvetec.servlet.errors.RestResponseException;
import ro.dalvetec.servlet.monitoring.MonitoringManager;

/**
 * Documents opened by URL, saved, saved as and disposed through the REST application.
 */
class RESTDocumentManagerTest {

  private static final String DOC = "/rest/v27.1.0/doc/";
  /**
   * Saving puts this declaration and a newline before the content.
   */
  private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * The same singleton the server uses, so models opened over HTTP can be looked up here.
   */
  private static final ServletDocumentModelCache cache = ServletDocumentModelCache.getInstance();
  private static TestWebapp app;

  @BeforeAll
  static void start() throws Exception {
    app = TestWebapp.start(Map.of("file.protocol.enabled", "true"));
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  @Test
  void openByUrlWhenTheProtocolIsAllowed() throws Exception {
    String url = url(doc("open.xml"));
    HttpResponse<String> opened = post("open", "url=" + URLEncoder.encode(url, StandardCharsets.UTF_8));
    assertEquals(200, opened.statusCode());
    String docId = JSON.readTree(opened.body()).get("docId").asText();
    // The model is reachable both by its URL and by the returned docId, and both lookups give the
    // same object. Each lookup is followed by a release.
    ServletDocumentModel model = cache.getDocumentModelById(url);
    cache.releaseDocument(url);
    assertSame(model, cache.getDocumentModelById(docId));
    cache.releaseDocument(docId);
    // Opening through REST stores a session id in the editing context.
    assertNotNull(model.getAuthorDocumentModel().getAuthorAccess().getEditorAccess().getEditingContext().getAttribute("session-id"));

    // With the options cleared, the file protocol is off and the same URL is refused. The finally
    // block turns it back on.
    app.setOptions(Map.of());
    try {
      HttpResponse<String> refused = post("open", "url=" + URLEncoder.encode(url, StandardCharsets.UTF_8));
      assertEquals(400, refused.statusCode());
      assertEquals("file protocol is disabled", JSON.readTree(refused.body()).get("message").asText());
    } finally {
      app.setOptions(Map.of("file.protocol.enabled", "true"));
    }
  }

  @Test
  void disposeRemovesTheDocumentAndTellsTheListeners() throws Exception {
    // The closed-documents gauge from the metrics registry kept in the servlet context. Reading it
    // before and after isolates this one dispose.
    MetricRegistry metrics = (MetricRegistry) app.context().getServletContext().getAttribute(MonitoringManager.METRICS_REGISTRY_ATTR);
    Gauge<?> closed = metrics.getGauges().get("documents.closed");
    Object closedBefore = closed.getValue();
    String docId = app.open(doc("dispose.xml"));
    // No X-Requested-With: the path is exempt from the CSRF check.
    HttpResponse<String> disposed = app.send(HttpRequest.newBuilder(app.uri(DOC + "dispose/" + docId)).POST(BodyPublishers.noBody()));
    // Dispose answers 204 with no body.
    assertEquals(204, disposed.statusCode());
    // The gauge value is a Long, and exactly one more document is counted as closed.
    assertEquals((Long) closedBefore + 1, closed.getValue());
    // After dispose the cache throws for the id, and save answers 404.
    assertThrows(RestResponseException.class, () -> cache.getDocumentModelById(docId));
    assertEquals(404, post("save/" + docId, "").statusCode());
  }

  @Test
  void saveWritesTheChangeAndTheModifiedReferences() throws Exception {
    Path file = doc("save.xml");
    Path ref = app.dataDir().resolve("ref.xml");
    String docId = app.open(file);
    // Offset 3 is inside the paragraph before "text", so the result reads "new text". The
    // reference's unsaved content is registered so that save writes it.
    edit(docId, access -> {
      access.getDocumentController().insertText(3, "new ");
      access.getEditorAccess().getUnsavedContentReferenceManager().setUnsavedReferenceContent(toUrl(ref), "<ref/>".getBytes());
    });
    // One save writes both the document and the pending reference.
    assertEquals(204, post("save/" + docId, "").statusCode());
    assertEquals(XML_DECLARATION + "<topic><p>new text</p></topic>", Files.readString(file));
    assertEquals("<ref/>", Files.readString(ref));

    // The parent folder does not exist, so writing this reference fails.
    Path unwritable = app.dataDir().resolve("no-such-folder/ref.xml");
    edit(docId, access -> access.getEditorAccess().getUnsavedContentReferenceManager()
        .setUnsavedReferenceContent(toUrl(unwritable), "<ref/>".getBytes()));
    // The failure comes back as 400 with errorType references_io_errors. The message is a JSON
    // object, sent as a string, that maps each failed URL to its reason.
    HttpResponse<String> failed = post("save/" + docId, "");
    assertEquals(400, failed.statusCode());
    assertEquals("references_io_errors", JSON.readTree(failed.body()).get("errorType").asText());
    assertEquals(Map.of(url(unwritable), "resource_not_found"),
        JSON.readValue(JSON.readTree(failed.body()).get("message").asText(), Map.class));
  }

  @Test
  void saveAsWritesTheDocumentToTheOtherUrl() throws Exception {
    String docId = app.open(doc("save-as.xml"));
    Path copy = app.dataDir().resolve("copy.xml");
    // The target URL is sent as a form field. The copy gets the declaration and the unchanged
    // content.
    assertEquals(204, post("save-as/" + docId, "url=" + URLEncoder.encode(url(copy), StandardCharsets.UTF_8)).statusCode());
    assertEquals(XML_DECLARATION + "<topic><p>text</p></topic>", Files.readString(copy));
  }

  @Test
  void clipboardContentIsKeptPerUser() {
    UserStore<AuthorClipboardObject> clipboards = cache.getAuthorClipboardStore();
    AuthorClipboardObject copied = new AuthorClipboardObject();
    // putIfAbsent returns the stored object: the first call stores it, and the second keeps the
    // first object instead of the new one.
    assertSame(copied, clipboards.putIfAbsent("alice", copied));
    assertSame(copied, clipboards.putIfAbsent("alice", new AuthorClipboardObject()));
    // A user with nothing stored gets null.
    assertNull(clipboards.get("bob"));
  }

  @Test
  void templateContentHasItsEditorVariablesExpandedForTheNewDocument() throws Exception {
    Path frameworks = app.dataDir().resolve("frameworks");
    // A template with two editor variables, written under the frameworks folder so the "@dita"
    // path reaches it.
    Files.writeString(Files.createDirectories(frameworks.resolve("dita/templates")).resolve("topic.dita"),
        "<topic id=\"${cfn}\"><p>${frameworksDir}</p></topic>");
    HttpResponse<String> template = app.get(DOC + "template?url=" + URLEncoder.encode("@dita/templates/topic.dita", StandardCharsets.UTF_8)
        + "&type=DITA&targetURL=" + URLEncoder.encode(url(app.dataDir().resolve("new topic.dita")), StandardCharsets.UTF_8));
    // ${cfn} becomes the target file name without its extension, with the space kept, and
    // ${frameworksDir} becomes the frameworks folder path.
    assertEquals("<topic id=\"new topic\"><p>" + frameworks + "</p></topic>", template.body());
    // A template path that does not exist answers 404. The URL in this request is already
    // percent-encoded.
    assertEquals(404, app.get(DOC + "template?url=%40dita%2Fnone.dita").statusCode());
  }

  private static Path doc(String name) throws Exception {
    // Overwrites the file and returns its path, so each test starts from the same content.
    return Files.writeString(app.dataDir().resolve(name), "<topic><p>text</p></topic>");
  }

  private static String url(Path file) {
    return toUrl(file).toExternalForm();
  }

  /**
   * Wraps the checked MalformedURLException so this can be called inside the lambdas passed to
   * edit.
   */
  private static java.net.URL toUrl(Path file) {
    try {
      return file.toUri().toURL();
    } catch (java.net.MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Every lookup is paired with a release in finally, so the document is released even if the edit
   * throws.
   */
  private static void edit(String docId, Consumer<AuthorAccess> edit) {
    ServletDocumentModel model = cache.getDocumentModelById(docId);
    try {
      edit.accept(model.getAuthorDocumentModel().getAuthorAccess());
    } finally {
      cache.releaseDocument(docId);
    }
  }

  private static HttpResponse<String> post(String path, String form) throws Exception {
    // Posts a form under the doc path, for example "save/" plus a docId.
    return app.post(DOC + path, form);
  }
}
