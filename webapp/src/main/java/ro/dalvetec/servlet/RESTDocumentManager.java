package ro.dalvetec.servlet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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

import ro.dalvetec.ecss.extensions.api.AuthorSelectionModel;
import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.access.EditingSessionContext;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.WebappAuthorDocumentFactory;
import ro.dalvetec.ecss.extensions.api.webapp.ce.GroupChangesForMultiplePeersStrategy;
import ro.dalvetec.ecss.extensions.api.webapp.ce.GroupChangesForSinglePeerStrategy;
import ro.dalvetec.ecss.extensions.api.webapp.ce.RoomProxyCouldNotBeCreatedException;
import ro.dalvetec.ecss.extensions.api.webapp.ce.SaveStrategy;
import ro.dalvetec.servlet.collaboration.CollaborationRoom;
import ro.dalvetec.servlet.collaboration.IntervalTransformation;
import ro.dalvetec.servlet.collaboration.RoomBundle;
import ro.dalvetec.servlet.collaboration.RoomsManagerUtil;
import ro.dalvetec.servlet.collaboration.RoomsManagerWrapper;
import ro.dalvetec.servlet.collaboration.api.PeerSelection;
import ro.dalvetec.servlet.collaboration.api.RoomExt;
import ro.dalvetec.servlet.errors.RestResponseException;
import ro.dalvetec.servlet.patches.IdNotGeneratedException;
import ro.dalvetec.servlet.patches.PeerSelectionUpdate;
import ro.dalvetec.servlet.patches.Selection;
import ro.dalvetec.servlet.save.DocumentSnapshot;
import ro.dalvetec.servlet.save.EditorSnapshotSaver;
import ro.dalvetec.servlet.save.ReferencesCouldNotBeSavedException;
import ro.dalvetec.servlet.save.concurrent.ConcurrentEditorSnapshotSaverFactory;
import ro.dalvetec.servlet.save.nonconcurrent.RegularEditorSnapshotSaver;
import ro.dalvetec.servlet.templates.TemplateLoader;
import ro.dalvetec.servlet.util.FormParams;
import ro.dalvetec.servlet.util.RESTUtil;
import ro.dalvetec.servlet.util.URLParams;

/**
 * Opens documents into the document store, saves them and disposes them; gives the content of
 * templates for new documents. An open document can become a collaboration room that other users
 * join, each with a model of the same document; a document in a room is saved through its room.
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
   * Saves the document and its modified references where they came from.
   *
   * @param docId The document id or URL.
   * @param request The request.
   */
  @POST
  @Path("save/{docId}")
  public void save(@PathParam("docId") String docId, @Context HttpServletRequest request) {
    saveDocument(docId, request, null);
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
    saveDocument(docId, request, toUrl(url, headers, request.getSession().getId()));
  }

  /**
   * Saves the document, where it came from or to another URL, and its modified references where they
   * came from. The snapshots are taken while the document is held and written after it is released.
   *
   * @param docId The document id or URL.
   * @param request The request.
   * @param saveAsUrl The URL to save the document to, <code>null</code> for where it came from.
   */
  private void saveDocument(String docId, HttpServletRequest request, URL saveAsUrl) {
    ServletDocumentModel model = modelCache.getDocumentModelById(docId);
    try {
      EditorSnapshotSaver saver;
      List<DocumentSnapshot> snapshots;
      try {
        saver = createSaver(model.getAuthorDocumentModel(), request);
        snapshots = saver.takeSnapshots();
        if (saveAsUrl != null && snapshots.stream().allMatch(DocumentSnapshot::isReference)) {
          // Unchanged since it was opened or saved: it is copied all the same.
          snapshots.add(0, saver.takeMainDocumentSnapshot());
        }
      } finally {
        modelCache.releaseDocument(docId);
      }
      if (saveAsUrl == null) {
        saver.saveSnapshots(snapshots, false);
      } else {
        saver.saveAsFromSnapshots(snapshots, saveAsUrl);
      }
    } catch (ReferencesCouldNotBeSavedException e) {
      throw RESTUtil.getResponseFor(e);
    } catch (IOException e) {
      throw RESTUtil.getResponseForIoException(e);
    }
  }

  /**
   * Makes a collaboration room of an open document; its editor becomes the room's first peer.
   *
   * @param docId The document id or URL.
   * @param saveStrategy How the room's document is saved: <code>singlePeer</code> (one commit per
   * peer), <code>multiplePeers</code> (one commit for all), or none for the engine's default.
   * @param roomType The type of the room, such as <code>sharedSession</code>; optional.
   * @param userName The name of the creator; optional.
   * @param request The request.
   * @return <code>{"roomId": id, "peerId": the creator's peer id}</code>.
   */
  @POST
  @Path("room/create/{docId}")
  @Produces(MediaType.APPLICATION_JSON)
  @NoCache
  public Map<String, Object> createRoom(@PathParam("docId") String docId, @FormParam("saveStrategy") String saveStrategy,
      @FormParam(FormParams.ROOM_TYPE) String roomType, @FormParam(FormParams.USER_NAME) String userName,
      @Context HttpServletRequest request) {
    SaveStrategy strategy = saveStrategy == null ? null : toSaveStrategy(saveStrategy);
    ServletDocumentModel model = modelCache.getDocumentModelById(docId);
    try {
      AuthorDocumentModel adm = model.getAuthorDocumentModel();
      Optional<String> roomId = RoomsManagerUtil.getRoomId(adm);
      // A document in an open room is not made a room again: the answer is its room.
      if (!roomId.isPresent() || !getRoom(roomId.get(), request).isPresent()) {
        EditingSessionContext context = adm.getAuthorAccess().getEditorAccess().getEditingContext();
        context.setAttribute(RoomExt.ROOM_TYPE_ATTRIBUTE, roomType);
        context.setAttribute(CollaborationRoom.USER_NAME_ATTRIBUTE, userName);
        RoomsManagerWrapper roomsManager = RoomsManagerUtil.getRoomsManager(request);
        roomId = Optional.of(strategy == null ? roomsManager.createRoomFromDocument(adm)
            : roomsManager.createRoomFromDocument(adm, strategy));
      }
      return roomAnswer("roomId", roomId.get(), adm);
    } finally {
      modelCache.releaseDocument(docId);
    }
  }

  /**
   * Joins a collaboration room: opens a model of the room's document for the user, as a new peer.
   *
   * @param roomId The room id.
   * @param userName The name of the user; optional.
   * @param headers The request headers, the user context.
   * @param request The request.
   * @return <code>{"docId": the new model's id, "peerId": the peer id}</code>.
   */
  @POST
  @Path("room/join")
  @Produces(MediaType.APPLICATION_JSON)
  @NoCache
  public Map<String, Object> joinRoom(@FormParam(FormParams.ROOM_ID) String roomId,
      @FormParam(FormParams.USER_NAME) String userName, @Context HttpHeaders headers,
      @Context HttpServletRequest request) {
    RoomExt room = roomOf(roomId, request);
    String sessionId = request.getSession().getId();
    Map<String, Object> attributes = new HashMap<>();
    attributes.put(SESSION_ID_ATTRIBUTE, sessionId);
    if (userName != null) {
      attributes.put(CollaborationRoom.USER_NAME_ATTRIBUTE, userName);
    }
    AuthorDocumentModel adm;
    try {
      adm = room.createModel(room.getDocumentURL().toExternalForm(), attributes,
          ServletUtil.buildUrlContext(headers, sessionId));
    } catch (IOException e) {
      throw RESTUtil.getResponseForIoException(e);
    }
    return roomAnswer("docId", modelCache.addDocument(new ServletDocumentModel(adm)), adm);
  }

  /**
   * Gives the room of a document the selection of its peer, which the room tells its other peers
   * of, and answers their selections.
   *
   * @param docId The id or URL of a document in a room.
   * @param selection The peer's selection, as URI-encoded JSON; none to only read the others'.
   * @param request The request.
   * @return The selections of the room's other peers, the peer id being the colour number.
   */
  @POST
  @Path("room/selection/{docId}")
  @Produces(MediaType.APPLICATION_JSON)
  @NoCache
  public List<PeerSelectionUpdate> peersSelection(@PathParam("docId") String docId,
      @FormParam(FormParams.SELECTION) Selection selection, @Context HttpServletRequest request) {
    ServletDocumentModel model = modelCache.getDocumentModelById(docId);
    try {
      AuthorDocumentModel adm = model.getAuthorDocumentModel();
      RoomExt room = roomOf(RoomsManagerUtil.getRoomId(adm).orElse(null), request);
      if (selection != null) {
        placeSelection(adm, selection);
        room.broadcastSelection(adm);
      }
      List<PeerSelectionUpdate> updates = new ArrayList<>();
      for (PeerSelection peerSelection : room.getPeersSelection(adm)) {
        updates.add(new PeerSelectionUpdate(adm, peerSelection, peerSelection.getPeerId()));
      }
      return updates;
    } finally {
      modelCache.releaseDocument(docId);
    }
  }

  /**
   * Places a document's caret and selection where a selection that the client sent says.
   *
   * @param adm The document.
   * @param selection The selection, its positions relative to the document's nodes.
   * @throws RestResponseException 400 when the selection names a node that the document does not have.
   */
  static void placeSelection(AuthorDocumentModel adm, Selection selection) {
    int anchor;
    int focus;
    try {
      anchor = selection.getAnchor().getOffset(adm.getNodeIndexer());
      focus = selection.getFocus().getOffset(adm.getNodeIndexer());
    } catch (IllegalArgumentException e) {
      throw new RestResponseException(e.getMessage(), Response.Status.BAD_REQUEST, "bad_selection", e);
    }
    AuthorSelectionModel selectionModel = adm.getSelectionModel();
    selectionModel.moveTo(focus);
    if (anchor != focus) {
      selectionModel.addSelection(Math.min(anchor, focus), Math.max(anchor, focus));
    }
  }

  /**
   * @param docId The id or URL of a document in a room.
   * @param request The request.
   * @return The selection that the document's peer last gave its room, and where the changes made
   * since moved it.
   */
  @GET
  @Path("room/selection/{docId}")
  @Produces(MediaType.APPLICATION_JSON)
  @NoCache
  public IntervalTransformation selectionTransformation(@PathParam("docId") String docId,
      @Context HttpServletRequest request) {
    ServletDocumentModel model = modelCache.getDocumentModelById(docId);
    try {
      AuthorDocumentModel adm = model.getAuthorDocumentModel();
      // The webapp's rooms are all made by its own factory.
      return ((CollaborationRoom) roomOf(RoomsManagerUtil.getRoomId(adm).orElse(null), request)).getSelectionTransformation(adm)
          .orElseThrow(() -> new RestResponseException("No selection of the peer", Response.Status.NOT_FOUND, "no_selection"));
    } catch (IdNotGeneratedException e) {
      throw new RestResponseException(e.getMessage(), Response.Status.CONFLICT, "id_not_generated", e);
    } finally {
      modelCache.releaseDocument(docId);
    }
  }

  /**
   * @param roomId The id of a room.
   * @param request The request.
   * @return The room.
   * @throws RestResponseException 404 when there is no such room.
   */
  private static RoomExt roomOf(String roomId, HttpServletRequest request) {
    return getRoom(roomId, request)
        .orElseThrow(() -> new RestResponseException("Room not found: " + roomId, Response.Status.NOT_FOUND, WebappTags.ROOM_NOT_FOUND))
        .getRoom();
  }

  private static Map<String, Object> roomAnswer(String idName, String id, AuthorDocumentModel adm) {
    Map<String, Object> answer = new HashMap<>();
    answer.put(idName, id);
    answer.put("peerId", RoomsManagerUtil.getPeerId(adm));
    return answer;
  }

  private static SaveStrategy toSaveStrategy(String name) {
    if ("singlePeer".equals(name)) {
      return new GroupChangesForSinglePeerStrategy();
    } else if ("multiplePeers".equals(name)) {
      return new GroupChangesForMultiplePeersStrategy();
    }
    throw new RestResponseException("Unknown save strategy: " + name, Response.Status.BAD_REQUEST, "bad_save_strategy");
  }

  /**
   * @param roomId A room id, <code>null</code> for none.
   * @param request The request.
   * @return The room, also a proxy of a room hosted elsewhere.
   */
  private static Optional<RoomBundle> getRoom(String roomId, HttpServletRequest request) {
    try {
      return RoomsManagerUtil.getRoomTryCreateProxy(roomId, request);
    } catch (RoomProxyCouldNotBeCreatedException e) {
      throw new RestResponseException("Room not found: " + roomId, Response.Status.NOT_FOUND, WebappTags.ROOM_NOT_FOUND, e);
    }
  }

  /**
   * @param adm The model of the document to save.
   * @param request The request.
   * @return The saver of the document's room, or of the editor when it is in no room.
   */
  private static EditorSnapshotSaver createSaver(AuthorDocumentModel adm, HttpServletRequest request) {
    AuthorEditorAccess editorAccess = adm.getAuthorAccess().getEditorAccess();
    Optional<RoomBundle> room = getRoom(RoomsManagerUtil.getRoomId(adm).orElse(null), request);
    if (room.isPresent()) {
      return ConcurrentEditorSnapshotSaverFactory.build(editorAccess, room.get());
    }
    return new RegularEditorSnapshotSaver(editorAccess);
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
