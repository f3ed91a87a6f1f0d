package ro.dalvetec.servlet;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.Response;

import ro.dalvetec.ecss.component.AuthorClipboardObject;
import ro.dalvetec.ecss.extensions.api.webapp.access.InternalWebappPluginWorkspace;
import ro.dalvetec.ecss.extensions.api.webapp.ce.RoomsManager;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;
import ro.dalvetec.servlet.collaboration.RoomsManagerUtil;
import ro.dalvetec.servlet.datastore.Datastore;
import ro.dalvetec.servlet.datastore.DatastoreElementLifecycleListener;
import ro.dalvetec.servlet.datastore.DatastoreFactory;
import ro.dalvetec.servlet.datastore.UserStore;
import ro.dalvetec.servlet.errors.RestResponseException;

/**
 * The documents open in the web editor, kept in the document store under an id. They are found by
 * that id or by the document's URL (the latest document opened from it). Each
 * {@link #getDocumentModelById(String)} is paired with a {@link #releaseDocument(String)}. The
 * workspace's editing-session listeners are told when a document is opened and disposed.
 */
public class ServletDocumentModelCache {

  private static final ServletDocumentModelCache INSTANCE = new ServletDocumentModelCache();

  /**
   * The document store.
   */
  private volatile Datastore<ServletDocumentModel> documents;

  /**
   * The clipboard content of each user.
   */
  private volatile UserStore<AuthorClipboardObject> clipboards;

  /**
   * The id of the latest document opened from a URL, by the URL's external form.
   */
  private final Map<String, String> idsByUrl = new ConcurrentHashMap<>();

  /**
   * @return The documents of the application.
   */
  public static ServletDocumentModelCache getInstance() {
    return INSTANCE;
  }

  /**
   * Builds the stores; called at the start of the application. Stores of an earlier start are
   * disposed.
   *
   * @param factory Builds the stores.
   */
  public void init(DatastoreFactory factory) {
    Datastore<ServletDocumentModel> store = factory.createDocumentDatastore();
    store.addElementRemovalListener(new DatastoreElementLifecycleListener<ServletDocumentModel>() {
      @Override
      public void elementDisposed(String docId, ServletDocumentModel model) {
        idsByUrl.values().remove(docId);
        workspace().fireEditingSessionClosed(docId);
      }

      @Override
      public boolean keepInMemory(String docId, ServletDocumentModel model) {
        // A room's peers share its document: a copy read back from disk would not be the room's.
        return RoomsManagerUtil.getRoomId(model.getAuthorDocumentModel()).flatMap(RoomsManager.INSTANCE::getRoom).isPresent();
      }
    });
    if (documents != null) {
      documents.dispose();
    }
    documents = store;
    clipboards = factory.createAuthorClipboardDatastore();
  }

  /**
   * Keeps a newly opened document.
   *
   * @param model The document.
   * @return Its id.
   */
  public String addDocument(ServletDocumentModel model) {
    String docId = UUID.randomUUID().toString();
    documents.init(docId, model);
    String url = model.getAuthorDocumentModel().getAuthorAccess().getEditorAccess().getEditorLocation().toExternalForm();
    idsByUrl.put(url, docId);
    workspace().fireEditingSessionStarted(docId);
    return docId;
  }

  /**
   * Acquires a document for the calling thread.
   *
   * @param docId The document id or URL.
   * @return The document.
   * @throws RestResponseException 404 when there is no such document.
   */
  public ServletDocumentModel getDocumentModelById(String docId) {
    ServletDocumentModel model = documents.acquire(toId(docId));
    if (model == null) {
      throw new RestResponseException("Document not found: " + docId, Response.Status.NOT_FOUND, "document_not_found");
    }
    return model;
  }

  /**
   * Releases a document acquired by the calling thread.
   *
   * @param docId The document id or URL.
   */
  public void releaseDocument(String docId) {
    documents.release(toId(docId));
  }

  /**
   * Removes a document from the store.
   *
   * @param docId The document id or URL.
   */
  public void disposeDocument(String docId) {
    documents.remove(toId(docId));
  }

  /**
   * @return The clipboard content of each user, by user.
   */
  public UserStore<AuthorClipboardObject> getAuthorClipboardStore() {
    return clipboards;
  }

  private static InternalWebappPluginWorkspace workspace() {
    return (InternalWebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
  }

  private String toId(String docId) {
    return idsByUrl.getOrDefault(docId, docId);
  }
}
