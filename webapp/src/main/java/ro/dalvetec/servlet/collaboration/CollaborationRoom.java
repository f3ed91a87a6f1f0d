package ro.dalvetec.servlet.collaboration;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import javax.swing.text.BadLocationException;

import org.apache.commons.io.IOUtils;

import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.ContentInterval;
import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.access.EditingSessionContext;
import ro.dalvetec.ecss.extensions.api.access.UnsavedContentReferenceManager;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.ecss.extensions.api.node.AuthorParentNode;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.ce.PeerContext;
import ro.dalvetec.ecss.extensions.api.webapp.ce.RoomObserver;
import ro.dalvetec.ecss.extensions.api.webapp.ce.SaveStrategy;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.UserContext;
import ro.dalvetec.servlet.ServletDocumentModel;
import ro.dalvetec.servlet.collaboration.api.LeaveRoomListener;
import ro.dalvetec.servlet.collaboration.api.PeerSelection;
import ro.dalvetec.servlet.collaboration.api.RoomCloseListener;
import ro.dalvetec.servlet.collaboration.api.RoomExt;
import ro.dalvetec.servlet.collaboration.api.SelectionChangedListener;
import ro.dalvetec.servlet.collaboration.api.UpdateHappenedListener;
import ro.dalvetec.servlet.patches.IdNotGeneratedException;

/**
 * A collaboration room of the web application, made by the engine's room manager for an open
 * document. Its peers' models share one document: a change made through one peer's model is seen
 * by all, and the room tells its update listeners which peer made it. The room's observer gets
 * the document's content after each change and applies the changes, peer by peer, when it is
 * synchronized (for saving). Each peer's editing context gets the room's common attributes
 * (<code>room-id</code>, and <code>room-type</code> when the creator's context has one), its
 * <code>peer-id</code> and, for the creator, <code>room's-creator</code>. The room holds the
 * selection that each peer last broadcast, and moves it with the changes made since. The room
 * closes when its last peer leaves.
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
  /**
   * The characters of the document after the last change, to find what each change replaced.
   */
  private String chars;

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
    private final Runnable changeListener;
    private volatile boolean connected;
    private volatile HeldSelection selection;

    private Peer(AuthorDocumentModel model, Runnable changeListener) {
      this.model = model;
      this.changeListener = changeListener;
    }
  }

  /**
   * The selection that a peer broadcast: as it was given, and where the changes since moved it.
   */
  private static final class HeldSelection {
    private final RelativePosition anchor;
    private final RelativePosition focus;
    private final boolean backwards;
    private int anchorOffset;
    private int focusOffset;
    private boolean transformed;

    private HeldSelection(AuthorDocumentController controller, int anchorOffset, int focusOffset) throws BadLocationException {
      anchor = new RelativePosition(controller, anchorOffset);
      focus = new RelativePosition(controller, focusOffset);
      backwards = focusOffset < anchorOffset;
      this.anchorOffset = anchorOffset;
      this.focusOffset = focusOffset;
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
    chars = ServletDocumentModel.charsOf(creatorModel);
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
    Runnable changeListener = () -> syncModel(model);
    peers.put(peerId, new Peer(model, changeListener));
    model.getAuthorAccess().getEditorAccess().addChangeListener(changeListener);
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

  /**
   * The peer's model leaves the room as it joined: without the change listener and the room's
   * editing-context attributes. (The peer's document, built on the room's, is ended by the caller.)
   */
  @Override
  public boolean removePeer(int peerId) {
    Peer peer = peers.remove(peerId);
    if (peer != null) {
      AuthorEditorAccess editor = peer.model.getAuthorAccess().getEditorAccess();
      editor.removeChangeListener(peer.changeListener);
      EditingSessionContext context = editor.getEditingContext();
      commonEditingContextAttributes.keySet().forEach(name -> context.setAttribute(name, null));
      context.setAttribute("peer-id", null);
      context.setAttribute("room's-creator", null);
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
   * Called after each change made through a peer's model: the held selections move with it, the
   * observer gets the changed content and the update listeners are told.
   */
  @Override
  public void syncModel(AuthorDocumentModel authorDocumentModel) {
    int peerId = RoomsManagerUtil.getPeerId(authorDocumentModel);
    transformSelections(ServletDocumentModel.charsOf(authorDocumentModel));
    observer.changed(peerId, contentOf(authorDocumentModel));
    updateListeners.forEach(listener -> listener.updateHappened(() -> peerId));
  }

  @Override
  public void fireServerSideUpdateListeners(AuthorDocumentModel authorModel) {
    int peerId = RoomsManagerUtil.getPeerId(authorModel);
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

  /**
   * The room holds the caret and selection of the model's editor (from the caret to the other end
   * of its first selected range) as the peer's selection, and tells the selection listeners.
   */
  @Override
  public void broadcastSelection(AuthorDocumentModel sourceModel) {
    int peerId = RoomsManagerUtil.getPeerId(sourceModel);
    Peer peer = peers.get(peerId);
    if (peer == null) {
      return;
    }
    AuthorEditorAccess editor = sourceModel.getAuthorAccess().getEditorAccess();
    int focus = editor.getCaretOffset();
    int anchor = focus;
    List<ContentInterval> intervals = editor.getAuthorSelectionModel().getSelectionIntervals();
    if (!intervals.isEmpty()) {
      ContentInterval interval = intervals.get(0);
      anchor = interval.getStartOffset() == focus ? interval.getEndOffset() : interval.getStartOffset();
    }
    try {
      synchronized (this) {
        peer.selection = new HeldSelection(sourceModel.getAuthorDocumentController(), anchor, focus);
      }
    } catch (BadLocationException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    selectionListeners.forEach(listener -> listener.selectionChanged(() -> peerId));
  }

  /**
   * @return The selections of the other peers that broadcast one, where they are now; their hash
   * is that of the ids (in the given model) of the nodes they hold whole.
   */
  @Override
  public synchronized List<PeerSelection> getPeersSelection(AuthorDocumentModel documentModel) {
    int self = RoomsManagerUtil.getPeerId(documentModel);
    List<PeerSelection> selections = new ArrayList<>();
    peers.forEach((peerId, peer) -> {
      HeldSelection selection = peer.selection;
      if (peerId != self && selection != null) {
        int hash = selectedNodesHash(documentModel, Math.min(selection.anchorOffset, selection.focusOffset),
            Math.max(selection.anchorOffset, selection.focusOffset));
        selections.add(new PeerSelection(selection.anchorOffset, selection.focusOffset, hash, peerId,
            peerContexts.get(peerId).getUserName(), peer.connected));
      }
    });
    return selections;
  }

  /**
   * @param peerModel The model of a peer.
   * @return The selection that the peer last broadcast, as it gave it and, when the changes made
   * since moved it, where it is now; empty when the peer broadcast none.
   * @throws IdNotGeneratedException When a node that the selection was given relative to has no id
   * in the model.
   */
  public synchronized Optional<IntervalTransformation> getSelectionTransformation(AuthorDocumentModel peerModel)
      throws IdNotGeneratedException {
    Peer peer = peers.get(RoomsManagerUtil.getPeerId(peerModel));
    HeldSelection selection = peer == null ? null : peer.selection;
    if (selection == null) {
      return Optional.empty();
    }
    IntervalTransformation transformation = new IntervalTransformation(peerModel.getAuthorAccess(), peerModel.getNodeIndexer());
    transformation.setStart(selection.backwards ? selection.focus : selection.anchor);
    transformation.setEnd(selection.backwards ? selection.anchor : selection.focus);
    if (selection.transformed) {
      transformation.setTransformedStart(Math.min(selection.anchorOffset, selection.focusOffset));
      transformation.setTransformedEnd(Math.max(selection.anchorOffset, selection.focusOffset));
    }
    return Optional.of(transformation);
  }

  /**
   * Moves the held selections with a change: a position after the replaced characters moves by the
   * change of length, one inside them goes to their start.
   *
   * @param now The characters of the document after the change.
   */
  private synchronized void transformSelections(String now) {
    String before = chars;
    chars = now;
    int[] shared = ServletDocumentModel.sharedEnds(before, now);
    int start = shared[0];
    int replacedEnd = before.length() - shared[1];
    int delta = now.length() - before.length();
    for (Peer peer : peers.values()) {
      HeldSelection selection = peer.selection;
      if (selection != null) {
        int anchor = transform(selection.anchorOffset, start, replacedEnd, delta);
        int focus = transform(selection.focusOffset, start, replacedEnd, delta);
        selection.transformed |= anchor != selection.anchorOffset || focus != selection.focusOffset;
        selection.anchorOffset = anchor;
        selection.focusOffset = focus;
      }
    }
  }

  private static int transform(int offset, int replacedStart, int replacedEnd, int delta) {
    return offset >= replacedEnd ? offset + delta : Math.min(offset, replacedStart);
  }

  /**
   * @param model A model of the document.
   * @param start The start of a range.
   * @param end The end of the range.
   * @return The hash of the ids, in the model, of the nodes that the range holds whole.
   */
  private static int selectedNodesHash(AuthorDocumentModel model, int start, int end) {
    List<Long> ids = new ArrayList<>();
    Deque<AuthorNode> nodes = new ArrayDeque<>();
    nodes.add(model.getAuthorDocumentController().getAuthorDocumentNode());
    while (!nodes.isEmpty()) {
      AuthorNode node = nodes.pop();
      if (start <= node.getStartOffset() && node.getEndOffset() < end) {
        ids.add(model.getNodeIndexer().getIdIfExists(node));
      } else if (node.getEndOffset() >= start && node.getStartOffset() < end && node instanceof AuthorParentNode) {
        // Only a node that overlaps the range can hold nodes inside it.
        nodes.addAll(((AuthorParentNode) node).getContentNodes());
      }
    }
    return ids.hashCode();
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


  private static byte[] contentOf(AuthorDocumentModel model) {
    try (InputStream content = model.getAuthorAccess().getEditorAccess().createContentInputStream()) {
      return IOUtils.toByteArray(content);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The room's copy of the document: the content after each run of one peer's changes waits until
   * the copy is synchronized.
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
      // A run of one peer's changes needs only the content after its last one.
      if (!pendingChanges.isEmpty() && pendingChanges.get(pendingChanges.size() - 1).peerId == peerId) {
        pendingChanges.remove(pendingChanges.size() - 1);
      }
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
      for (Change change : pendingChanges) {
        content = change.content;
        peerChangesApplied.accept(change.peerId);
      }
      pendingChanges.clear();
    }
  }
}
