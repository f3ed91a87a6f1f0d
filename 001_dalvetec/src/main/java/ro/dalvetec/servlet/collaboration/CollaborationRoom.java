package ro.dalvetec.servlet.collaboration;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import org.apache.commons.io.IOUtils;

import ro.dalvetec.ecss.extensions.api.access.EditingSessionContext;
import ro.dalvetec.ecss.extensions.api.access.UnsavedContentReferenceManager;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.ce.PeerContext;
import ro.dalvetec.ecss.extensions.api.webapp.ce.RoomObserver;
import ro.dalvetec.ecss.extensions.api.webapp.ce.SaveStrategy;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.UserContext;
import ro.dalvetec.servlet.collaboration.api.LeaveRoomListener;
import ro.dalvetec.servlet.collaboration.api.PeerSelection;
import ro.dalvetec.servlet.collaboration.api.RoomCloseListener;
import ro.dalvetec.servlet.collaboration.api.RoomExt;
import ro.dalvetec.servlet.collaboration.api.SelectionChangedListener;
import ro.dalvetec.servlet.collaboration.api.UpdateHappenedListener;

/**
 * A collaboration room of the web application, made by the engine's room manager for an open
 * document. Its peers' models share one document: a change made through one peer's model is seen
 * by all, and the room tells its update listeners which peer made it. The room's observer gets
 * the document's content after each change and applies the changes, peer by peer, when it is
 * synchronized (for saving). Each peer's editing context gets the room's common attributes
 * (<code>room-id</code>, and <code>room-type</code> when the creator's context has one), its
 * <code>peer-id</code> and, for the creator, <code>room's-creator</code>. The room closes when its
 * last peer leaves.
 */
public class CollaborationRoom implements RoomExt {

  /**
   * The editing-context attribute with the name of a peer's user (optional).
   */
  public static final String USER_NAME_ATTRIBUTE = "user-name";

  /**
   * The user name of a peer whose editing context names none.
   */
  private static final String ANONYMOUS = "Anonymous";

  private final String roomId;
  private final URL documentURL;
  private final AuthorDocument document;
  private final SaveStrategy saveStrategy;
  private final Map<String, Object> commonEditingContextAttributes = new HashMap<>();
  private final Runnable onClose;
  private final Observer observer;

  private final AtomicInteger lastPeerId = new AtomicInteger();
  /**
   * The peers in the room.
   */
  private final Map<Integer, Peer> peers = new ConcurrentHashMap<>();
  /**
   * Every peer that joined, also after it left: its changes may still be saved.
   */
  private final Map<Integer, PeerContext> peerContexts = new ConcurrentHashMap<>();
  private final AtomicBoolean closed = new AtomicBoolean();

  private final List<UpdateHappenedListener> updateListeners = new CopyOnWriteArrayList<>();
  private final List<UpdateHappenedListener> serverSideUpdateListeners = new CopyOnWriteArrayList<>();
  private final List<SelectionChangedListener> selectionListeners = new CopyOnWriteArrayList<>();
  private final List<LeaveRoomListener> leaveListeners = new CopyOnWriteArrayList<>();
  private final List<RoomCloseListener> closeListeners = new CopyOnWriteArrayList<>();

  /**
   * A peer in the room.
   */
  private static final class Peer {
    private final AuthorDocumentModel model;
    private volatile boolean connected;

    private Peer(AuthorDocumentModel model) {
      this.model = model;
    }
  }

  /**
   * Makes a room; the creator's editor becomes its first peer.
   *
   * @param roomId The room id.
   * @param creatorModel The model of the document; its document becomes the room's.
   * @param saveStrategy How the document is saved.
   * @param onClose To run when the room closes.
   */
  public CollaborationRoom(String roomId, AuthorDocumentModel creatorModel, SaveStrategy saveStrategy, Runnable onClose) {
    this.roomId = roomId;
    this.saveStrategy = saveStrategy;
    this.onClose = onClose;
    documentURL = creatorModel.getAuthorAccess().getEditorAccess().getEditorLocation();
    document = creatorModel.getAuthorAccess().getDocumentController().getAuthorDocumentNode();
    observer = new Observer(contentOf(creatorModel),
        creatorModel.getAuthorAccess().getEditorAccess().getUnsavedContentReferenceManager());
    EditingSessionContext creatorContext = creatorModel.getAuthorAccess().getEditorAccess().getEditingContext();
    commonEditingContextAttributes.put("room-id", roomId);
    Object roomType = creatorContext.getAttribute(ROOM_TYPE_ATTRIBUTE);
    if (roomType != null) {
      commonEditingContextAttributes.put(ROOM_TYPE_ATTRIBUTE, roomType);
    }
    commonEditingContextAttributes.forEach(creatorContext::setAttribute);
    creatorContext.setAttribute("room's-creator", Boolean.TRUE);
    join(creatorModel);
  }

  /**
   * Makes a model its room's peer.
   *
   * @param model A model of the room's document.
   */
  private void join(AuthorDocumentModel model) {
    int peerId = lastPeerId.incrementAndGet();
    EditingSessionContext context = model.getAuthorAccess().getEditorAccess().getEditingContext();
    context.setAttribute("peer-id", peerId);
    Object userName = context.getAttribute(USER_NAME_ATTRIBUTE);
    peerContexts.put(peerId, new PeerContext(userName != null ? userName.toString() : ANONYMOUS));
    peers.put(peerId, new Peer(model));
    model.getAuthorAccess().getEditorAccess().addChangeListener(() -> syncModel(model));
  }

  @Override
  public AuthorDocumentModel createModel(String systemId, Map<String, Object> editingContextAttributes,
      UserContext userContext) throws IOException {
    if (closed.get() || !documentURL.toExternalForm().equals(systemId)) {
      throw new FileNotFoundException("Not the document of an open room: " + systemId);
    }
    Map<String, Object> attributes = new HashMap<>(editingContextAttributes);
    attributes.putAll(commonEditingContextAttributes);
    AuthorDocumentModel model = new AuthorDocumentModel(documentURL, document, attributes);
    join(model);
    return model;
  }

  @Override
  public AuthorDocumentModel createMapModel(String systemId, Map<String, Object> editingContextAttributes,
      UserContext userContext) throws IOException {
    return createModel(documentURL.toExternalForm(), editingContextAttributes, userContext);
  }

  @Override
  public boolean removePeer(int peerId) {
    if (peers.remove(peerId) != null) {
      leaveListeners.forEach(listener -> listener.peerLeft(() -> peerId));
    }
    boolean empty = peers.isEmpty();
    if (empty) {
      close();
    }
    return empty;
  }

  @Override
  public boolean hasPeer(int peerId) {
    return peers.containsKey(peerId);
  }

  @Override
  public void setPeerConnectionState(int peerId, boolean online) {
    Peer peer = peers.get(peerId);
    if (peer != null) {
      peer.connected = online;
    }
  }

  /**
   * Called after each change made through a peer's model: the observer gets the changed content
   * and the update listeners are told.
   */
  @Override
  public void syncModel(AuthorDocumentModel authorDocumentModel) {
    int peerId = peerIdOf(authorDocumentModel);
    observer.changed(peerId, contentOf(authorDocumentModel));
    updateListeners.forEach(listener -> listener.updateHappened(() -> peerId));
  }

  @Override
  public void fireServerSideUpdateListeners(AuthorDocumentModel authorModel) {
    int peerId = peerIdOf(authorModel);
    serverSideUpdateListeners.forEach(listener -> listener.updateHappened(() -> peerId));
  }

  @Override
  public void addServerSideUpdateHappenedListener(UpdateHappenedListener listener) {
    serverSideUpdateListeners.add(listener);
  }

  @Override
  public void removeServerSideUpdateHappenedListener(UpdateHappenedListener listener) {
    serverSideUpdateListeners.remove(listener);
  }

  @Override
  public void broadcastSelection(AuthorDocumentModel sourceModel) {
    int peerId = peerIdOf(sourceModel);
    selectionListeners.forEach(listener -> listener.selectionChanged(() -> peerId));
  }

  @Override
  public List<PeerSelection> getPeersSelection(AuthorDocumentModel documentModel) {
    return Collections.emptyList();
  }

  @Override
  public void addUpdateHappenedListener(UpdateHappenedListener listener) {
    updateListeners.add(listener);
  }

  @Override
  public void removeUpdateHappenedListener(UpdateHappenedListener listener) {
    updateListeners.remove(listener);
  }

  @Override
  public void addSelectionChangedListener(SelectionChangedListener listener) {
    selectionListeners.add(listener);
  }

  @Override
  public void removeSelectionChangedListener(SelectionChangedListener listener) {
    selectionListeners.remove(listener);
  }

  @Override
  public void addLeaveRoomListener(LeaveRoomListener listener) {
    leaveListeners.add(listener);
  }

  @Override
  public void removeLeaveRoomListener(LeaveRoomListener listener) {
    leaveListeners.remove(listener);
  }

  @Override
  public void addCloseListener(RoomCloseListener listener) {
    closeListeners.add(listener);
  }

  @Override
  public void removeCloseListener(RoomCloseListener listener) {
    closeListeners.remove(listener);
  }

  /**
   * The shared document keeps no edit history: there is nothing to redo.
   */
  @Override
  public boolean canRedo(AuthorDocumentModel authorModel) {
    return false;
  }

  /**
   * The shared document keeps no edit history: there is nothing to undo.
   */
  @Override
  public boolean canUndo(AuthorDocumentModel authorModel) {
    return false;
  }

  @Override
  public void redo(AuthorDocumentModel authorModel) {
    throw new UnsupportedOperationException("The room's document keeps no edit history.");
  }

  @Override
  public void undo(AuthorDocumentModel authorModel) {
    throw new UnsupportedOperationException("The room's document keeps no edit history.");
  }

  @Override
  public URL getDocumentURL() {
    return documentURL;
  }

  @Override
  public SaveStrategy getSaveStrategy() {
    return saveStrategy;
  }

  @Override
  public Map<String, Object> getCommonEditingContextAttributes() {
    return Collections.unmodifiableMap(commonEditingContextAttributes);
  }

  /**
   * Writes the room id, the document URL, the save strategy's class name and the document.
   */
  @Override
  public void writeExternal(ObjectOutputStream out) throws IOException {
    out.writeUTF(roomId);
    out.writeObject(documentURL);
    out.writeUTF(saveStrategy.getClass().getName());
    out.writeObject(document);
  }

  @Override
  public void close() {
    if (closed.compareAndSet(false, true)) {
      onClose.run();
      closeListeners.forEach(RoomCloseListener::roomClosed);
    }
  }

  @Override
  public RoomObserver getObserver() {
    return observer;
  }

  @Override
  public PeerContext getPeerContext(int peerId) {
    return peerContexts.get(peerId);
  }

  private static int peerIdOf(AuthorDocumentModel model) {
    return (Integer) model.getAuthorAccess().getEditorAccess().getEditingContext().getAttribute("peer-id");
  }

  private static byte[] contentOf(AuthorDocumentModel model) {
    try (InputStream content = model.getAuthorAccess().getEditorAccess().createContentInputStream()) {
      return IOUtils.toByteArray(content);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The room's copy of the document: the content after each peer's change waits until the copy is
   * synchronized.
   */
  private static final class Observer implements RoomObserver {

    /**
     * A change: who made it and the content after it.
     */
    private static final class Change {
      private final int peerId;
      private final byte[] content;

      private Change(int peerId, byte[] content) {
        this.peerId = peerId;
        this.content = content;
      }
    }

    private final UnsavedContentReferenceManager references;
    private final List<Change> pendingChanges = new ArrayList<>();
    private byte[] content;

    private Observer(byte[] content, UnsavedContentReferenceManager references) {
      this.content = content;
      this.references = references;
    }

    private synchronized void changed(int peerId, byte[] contentAfter) {
      pendingChanges.add(new Change(peerId, contentAfter));
    }

    @Override
    public synchronized InputStream createInputStream() {
      return new ByteArrayInputStream(content);
    }

    @Override
    public UnsavedContentReferenceManager getUnsavedContentReferenceManager() {
      return references;
    }

    @Override
    public synchronized void sync(IntConsumer peerChangesApplied) {
      for (int i = 0; i < pendingChanges.size(); i++) {
        Change change = pendingChanges.get(i);
        if (i + 1 == pendingChanges.size() || pendingChanges.get(i + 1).peerId != change.peerId) {
          content = change.content;
          peerChangesApplied.accept(change.peerId);
        }
      }
      pendingChanges.clear();
    }
  }
}
