package ro.dalvetec.servlet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;

import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.WebappAuthorDocumentFactory;
import ro.dalvetec.servlet.errors.RestResponseException;
import ro.dalvetec.servlet.save.DocumentSnapshot;
import ro.dalvetec.servlet.save.EditorSnapshotSaver;
import ro.dalvetec.servlet.save.ReferencesCouldNotBeSavedException;
import ro.dalvetec.servlet.save.nonconcurrent.RegularEditorSnapshotSaver;
import ro.dalvetec.servlet.templates.TemplateLoader;
import ro.dalvetec.servlet.util.FormParams;
import ro.dalvetec.servlet.util.RESTUtil;
import ro.dalvetec.servlet.util.URLParams;

/**
 * Opens documents into the document store, saves them and disposes them; gives the content of
 * templates for new documents.
 */
@Path("/rest/v27.1.0/doc")
public class RESTDocumentManager {

  /**
   * The editing-context attribute that holds the (internal) id of the user session that opened the
   * document.
   */
  public static final String SESSION_ID_ATTRIBUTE = "session-id";

  /**
   * The editing-context attribute that holds the URL of the DITAVAL filter of the document.
   */
  public static final String DITAVAL_URL_ATTRIBUTE = "dita.val.url";

  private final ServletDocumentModelCache modelCache = ServletDocumentModelCache.getInstance();

  /**
   * Opens a document.
   *
   * @param url The document URL, percent-encoded.
   * @param ditaval The URL of the DITAVAL filter of the document, percent-encoded; none when absent.
   * @param headers The request headers, the user context of the URL.
   * @param request The request.
   * @return <code>{"docId": id}</code>.
   */
  @POST
  @Path("open")
  @Produces(MediaType.APPLICATION_JSON)
  @NoCache
  public Map<String, String> open(@FormParam("url") String url, @FormParam(FormParams.DITAVAL) String ditaval,
      @Context HttpHeaders headers, @Context HttpServletRequest request) {
    String sessionId = request.getSession().getId();
    URL docUrl = toUrl(url, headers, sessionId);
    Map<String, Object> editingContext = new HashMap<>();
    editingContext.put(SESSION_ID_ATTRIBUTE, sessionId);
    if (ditaval != null) {
      editingContext.put(DITAVAL_URL_ATTRIBUTE, toUrl(ditaval, headers, sessionId).toExternalForm());
    }
    AuthorDocumentModel model;
    try {
      model = WebappAuthorDocumentFactory.createAuthorDocumentModel(docUrl, editingContext);
    } catch (IOException e) {
      throw RESTUtil.getResponseForIoException(e);
    }
    return Collections.singletonMap("docId", modelCache.addDocument(new ServletDocumentModel(model)));
  }

  /**
   * Removes a document from the store.
   *
   * @param docId The document id or URL.
   */
  @POST
  @Path("dispose/{docId}")
  public void dispose(@PathParam("docId") String docId) {
    modelCache.disposeDocument(docId);
  }

  /**
   * Saves the document and its modified references where they came from. The snapshots are taken
   * while the document is held and written after it is released.
   *
   * @param docId The document id or URL.
   */
  @POST
  @Path("save/{docId}")
  public void save(@PathParam("docId") String docId) {
    ServletDocumentModel model = modelCache.getDocumentModelById(docId);
    try {
      EditorSnapshotSaver saver = new RegularEditorSnapshotSaver(model.getAuthorDocumentModel().getAuthorAccess().getEditorAccess());
      List<DocumentSnapshot> snapshots;
      try {
        snapshots = saver.takeSnapshots();
      } finally {
        modelCache.releaseDocument(docId);
      }
      saver.saveSnapshots(snapshots, false);
    } catch (ReferencesCouldNotBeSavedException e) {
      throw RESTUtil.getResponseFor(e);
    } catch (IOException e) {
      throw RESTUtil.getResponseForIoException(e);
    }
  }

  /**
   * Saves the document to another URL, and its modified references where they came from.
   *
   * @param docId The document id or URL.
   * @param url The URL to save the document to, percent-encoded.
   * @param headers The request headers, the user context of the URL.
   * @param request The request.
   */
  @POST
  @Path("save-as/{docId}")
  public void saveAs(@PathParam("docId") String docId, @FormParam("url") String url,
      @Context HttpHeaders headers, @Context HttpServletRequest request) {
    URL saveAsUrl = toUrl(url, headers, request.getSession().getId());
    ServletDocumentModel model = modelCache.getDocumentModelById(docId);
    try {
      EditorSnapshotSaver saver = new RegularEditorSnapshotSaver(model.getAuthorDocumentModel().getAuthorAccess().getEditorAccess());
      List<DocumentSnapshot> snapshots;
      try {
        snapshots = saver.takeSnapshots();
        if (snapshots.stream().allMatch(DocumentSnapshot::isReference)) {
          // Unchanged since it was opened or saved: it is copied all the same.
          snapshots.add(0, saver.takeMainDocumentSnapshot());
        }
      } finally {
        modelCache.releaseDocument(docId);
      }
      saver.saveAsFromSnapshots(snapshots, saveAsUrl);
    } catch (ReferencesCouldNotBeSavedException e) {
      throw RESTUtil.getResponseFor(e);
    } catch (IOException e) {
      throw RESTUtil.getResponseForIoException(e);
    }
  }

  /**
   * The content of a template, for a new document.
   *
   * @param url The template, percent-encoded: <code>@</code> and its path in the frameworks folder.
   * @param type The document type.
   * @param targetUrl The URL of the new document.
   * @return The template's content, with its editor variables expanded for the new document.
   */
  @GET
  @Path("template")
  @Produces(MediaType.TEXT_PLAIN + "; charset=utf-8")
  @NoCache
  public String getTemplateContent(@QueryParam(URLParams.URL) String url, @QueryParam(URLParams.TYPE) String type,
      @QueryParam(URLParams.TARGET_URL) String targetUrl) {
    try {
      return TemplateLoader.getTemplateContent(url, type, targetUrl);
    } catch (IOException e) {
      throw RESTUtil.getResponseForIoException(e);
    }
  }

  /**
   * @param url A URL sent by the client, percent-encoded.
   * @param headers The request headers.
   * @param sessionId The user session.
   * @return The URL, with the user context, once its protocol is allowed.
   */
  private static URL toUrl(String url, HttpHeaders headers, String sessionId) {
    try {
      return ServletUtil.getURLWithUserContext(url, headers, sessionId);
    } catch (MalformedURLException e) {
      throw new RestResponseException(e.getMessage(), Response.Status.BAD_REQUEST, "bad_url", e);
    }
  }
}
