/*
 * Tests collaboration rooms end to end: a document opened in the test webapp becomes a room over
 * REST, a second user joins with a model of the same document, and each peer may hold a WebSocket.
 * Room sets up that two-peer state and records document ids by peer id. Ws speaks raw WebSocket
 * frames over a plain socket so that the tests can see close codes and can leave pings unanswered.
 * Document models are taken from the shared ServletDocumentModelCache and released after each use.
 * A gauge kept in the servlet context counts the open sockets, and the tests poll it before acting
 * on them. The peer grace period is set to 1, which the grace test treats as one second.
 */
package ro.dalvetec.servlet.collaboration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.servlet.ServletDocumentModel;
import ro.dalvetec.servlet.ServletDocumentModelCache;
import ro.dalvetec.servlet.TestWebapp;
import ro.dalvetec.servlet.config.WebappStartListener;
import ro.dalvetec.servlet.monitoring.ActiveWebSocketsGauge;
import ro.dalvetec.servlet.patches.CaretPosition;
import ro.dalvetec.servlet.save.DocumentSnapshot;
import ro.dalvetec.servlet.save.concurrent.ConcurrentEditorSnapshotSaverFactory;

/**
 * Rooms made of open documents and joined over REST, their peers' WebSockets, and the saving of a
 * document in a room.
 */
class CollaborationTest {

  /**
   * Parses the REST answers.
   */
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final ServletDocumentModelCache cache = ServletDocumentModelCache.getInstance();
  /**
   * The serialized form of the test topic; %s is the paragraph text.
   */
  private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<topic><p>%s</p></topic>";
  private static TestWebapp app;

  @BeforeAll
  static void start() throws Exception {
    // Enables the file protocol, so documents can be opened from files in the data dir, and sets a
    // grace period of 1 for disconnected peers.
    app = TestWebapp.start(Map.of("file.protocol.enabled", "true"),
        context -> context.addParameter(WebappStartListener.PEER_GRACE_PERIOD_SETTING, "1"));
  }

  @AfterAll
  static void stop() throws Exception {
    app.close();
  }

  /** Two users in one room: the second joins with a model of the same document. */
  private static final class Room {
    final Path file;
    final String roomId;
    /**
     * Indexed by peer id: slot 1 is the creator, slot 2 the joiner, and slot 0 stays empty.
     */
    final String[] docIds = new String[3];

    Room(String name, String form) throws Exception {
      file = Files.writeString(app.dataDir().resolve(name), "<topic><p>text</p></topic>");
      docIds[1] = app.open(file);
      // The form carries the save strategy and, for some tests, the room type. The creator always
      // becomes peer 1.
      JsonNode created = post("room/create/" + docIds[1], form + "&userName=ann");
      roomId = created.get("roomId").asText();
      assertEquals(1, created.get("peerId").asInt());
      // The joiner becomes peer 2 and gets its own document id, a second model of the same file.
      JsonNode joined = post("room/join", "roomId=" + roomId + "&userName=bob");
      assertEquals(2, joined.get("peerId").asInt());
      docIds[2] = joined.get("docId").asText();
    }

    Ws connect(int peerId) throws IOException {
      // The socket path names the room, the peer and that peer's document.
      return new Ws("/ws/room/" + roomId + "/" + peerId + "/" + docIds[peerId]);
    }

    void edit(int peerId, String text) {
      // Offset 3 is where the paragraph text starts, so text inserts before "text": edit(2,
      // "shared ") turns it into "shared text".
      change(docIds[peerId], access -> access.getDocumentController().insertText(3, text));
    }

    RoomBundle bundle() {
      // Fails the test if the room is no longer registered.
      return RoomsManagerWrapper.getInstance().getRoom(roomId).orElseThrow();
    }
  }

  @Test
  void aSecondUserJoinsTheRoomOfAnOpenDocument() throws Exception {
    Room room = new Room("join.xml", "saveStrategy=singlePeer");
    AuthorDocumentModel creator = model(room.docIds[1]);
    AuthorDocumentModel joiner = model(room.docIds[2]);
    // The joiner's model is tagged with the room and its peer id.
    assertEquals(room.roomId, RoomsManagerUtil.getRoomId(joiner).orElseThrow());
    assertEquals(2, RoomsManagerUtil.getPeerId(joiner));
    // The wrapper kept in the servlet context hands back, by proxy lookup, the very bundle the
    // singleton holds.
    RoomsManagerWrapper rooms = (RoomsManagerWrapper) app.context().getServletContext()
        .getAttribute(RoomsManagerWrapper.class.getName());
    assertSame(room.bundle(), rooms.getRoomTryCreateProxy(room.roomId).orElseThrow());

    room.edit(2, "shared ");
    // A change made through the joiner's model is already in the creator's content.
    assertEquals(String.format(XML, "shared text"),
        new String(creator.getAuthorAccess().getEditorAccess().createContentInputStream().readAllBytes()));
    // Ann's next action, which replaces nothing, answers Bob's change and a warning.
    JsonNode update = JSON.readTree(replace(room.docIds[1]).body());
    // The creator's next request carries the joiner's insertion and a message of type 1.
    assertEquals(List.of("shared ", 1), List.of(update.get("inserted").asText(), update.get("messages").get(0).get("type").asInt()));
    assertEquals(404, send("room/join", "roomId=no-such-room").statusCode());
  }

  @Test
  void peersAreToldOfTheOthersChangesOverTheirWebSockets() throws Exception {
    Room room = new Room("sockets.xml", "saveStrategy=singlePeer");
    try (Ws ann = room.connect(1); Ws bob = room.connect(2)) {
      assertEquals("connection-accepted", ann.next());
      assertEquals("connection-accepted", bob.next());
      // Waits until both sockets are counted, so the edits come after both peers are registered.
      awaitOpenSockets(2);
      room.edit(2, "b ");
      room.edit(1, "a ");
      // Each peer hears "sync" for the other's change.
      assertEquals("sync", ann.next());
      assertEquals("sync", bob.next());
    }
    awaitOpenSockets(0);
    // An unknown room is refused with close code 1017, and a peer id not in the room with 1016,
    // both with an empty reason.
    try (Ws noRoom = new Ws("/ws/room/no-such-room/1/x")) {
      assertEquals("close 1017 ", noRoom.next());
    }
    try (Ws notInRoom = new Ws("/ws/room/" + room.roomId + "/7/x")) {
      assertEquals("close 1016 ", notInRoom.next());
    }
  }

  @Test
  void aDisconnectedPeerKeepsItsPlaceForTheGracePeriodOnly() throws Exception {
    // An empty form leaves the default save strategy.
    Room room = new Room("grace.xml", "");
    AuthorDocumentModel bobsModel = model(room.docIds[2]);
    try (Ws ann = room.connect(1)) {
      ann.next();
      // The joiner connects and drops at once, and the wait confirms that only the creator's
      // socket is still counted.
      room.connect(2).close();
      awaitOpenSockets(1);
      try (Ws bob = room.connect(2)) {
        assertEquals("connection-accepted", bob.next());
        // 1.5 seconds is past the 1-second grace, yet the reconnect within it kept the joiner in
        // the room.
        Thread.sleep(1500);
        assertTrue(room.bundle().getRoom().hasPeer(2));
      }
      // Bob stays away: he leaves the room after a second, and Ann is told; his model is out of the room, his document ended.
      assertEquals("sync", ann.next());
      assertFalse(RoomsManagerUtil.getRoomId(bobsModel).isPresent());
      // Once the joiner has left, its document is ended, so a request on it gets 404, and a fresh
      // socket for it is refused with 1016.
      assertEquals(404, replace(room.docIds[2]).statusCode());
      try (Ws bob = room.connect(2)) {
        assertEquals("close 1016 ", bob.next());
      }
    }
  }

  @Test
  void aReconnectingPeersNewSocketReplacesTheOldOne() throws Exception {
    Room room = new Room("reconnect.xml", "");
    try (Ws first = room.connect(2)) {
      first.next();
      try (Ws second = room.connect(2)) {
        // A second socket for the same peer is accepted and the first is closed with 1000.
        assertEquals(List.of("connection-accepted", "close 1000 "), List.of(second.next(), first.next()));
        // The second socket was registered in place of the first: a third closes it in turn.
        try (Ws third = room.connect(2)) {
          assertEquals(List.of("connection-accepted", "close 1000 "), List.of(third.next(), second.next()));
        }
      }
    }
  }

  @Test
  void aSocketThatStopsAnsweringPingsIsClosed() throws Exception {
    Room room = new Room("pings.xml", "");
    // Starts from zero counted sockets, so the creator's socket is the only one the pinger sees.
    awaitOpenSockets(0);
    try (Ws ann = room.connect(1)) {
      ann.next();
      // Runs the heartbeat pinger directly, four times. Ws never answers pings, so the server
      // gives up with 1001 "unresponsive".
      for (int round = 0; round < 4; round++) {
        PeerWebSocketEndpoint.HEARTBEAT_MAKER.new Pinger().run();
      }
      assertEquals("close 1001 unresponsive", ann.next());
    }
  }

  @Test
  void peersSelectionsAreAnsweredAndMoveWithTheChanges() throws Exception {
    Room room = new Room("selection.xml", "");
    try (Ws ann = room.connect(1)) {
      ann.next();
      // Bob selects "text": from 0 to 4 after the start of the paragraph (node 3).
      String selection = "{\"startReferenceNodeId\":3,\"startSentinelType\":0,\"startDistance\":0,"
          + "\"endReferenceNodeId\":3,\"endSentinelType\":0,\"endDistance\":4}";
      // The JSON is URL-encoded twice, so after form decoding the parameter still holds
      // URL-encoded JSON. No other peer has a selection yet, so the list is empty.
      assertEquals(0, post("room/selection/" + room.docIds[2], "selection=" + encode(encode(selection))).size());
      assertEquals("sync", ann.next());
      // An empty post by the creator lists the joiner's selection. The joiner has no open socket,
      // hence isConnected false.
      JsonNode bob = post("room/selection/" + room.docIds[1], "").get(0);
      assertEquals(List.of(2, "bob", false), List.of(bob.get("peerId").asInt(), bob.get("username").asText(), bob.get("isConnected").asBoolean()));
      // "text" starts at offset 3 and spans four characters, so its offsets are 3 to 7.
      assertEquals(List.of(3, 7), offsets(room.docIds[1], bob.get("selection"), "start", "end"));

      // The creator inserts four characters before it, so the joiner's GET returns the old range 3
      // to 7 and the moved range 7 to 11, and the creator now sees it at 7 to 11.
      room.edit(1, "new ");
      HttpResponse<String> moved = app.get("/rest/v27.1.0/doc/room/selection/" + room.docIds[2]);
      JsonNode transformation = JSON.readTree(moved.body());
      assertEquals(List.of(3, 7), offsets(room.docIds[2], transformation, "start", "end"));
      assertEquals(List.of(7, 11), offsets(room.docIds[2], transformation, "trStart", "trEnd"));
      bob = post("room/selection/" + room.docIds[1], "").get(0);
      assertEquals(List.of(7, 11), offsets(room.docIds[1], bob.get("selection"), "start", "end"));
    }
  }

  /** The offsets, in a document's model, of two positions of a JSON answer. */
  private static List<Integer> offsets(String docId, JsonNode json, String start, String end) {
    // A position comes either as an object under its name (nodeId, sentinelType, distance) or as
    // flat fields such as "startReferenceNodeId". Both become a CaretPosition, which the
    // document's node indexer turns into an offset.
    return List.of(start, end).stream().map(name -> json.has(name) ? new CaretPosition(json.get(name).get("nodeId").asLong(),
        json.get(name).get("sentinelType").asInt(), json.get(name).get("distance").asInt())
        : new CaretPosition(json.get(name + "ReferenceNodeId").asLong(), json.get(name + "SentinelType").asInt(),
            json.get(name + "Distance").asInt()))
        .map(position -> position.getOffset(model(docId).getNodeIndexer())).collect(Collectors.toList());
  }

  @Test
  void theRoomIsSavedByItsStrategy() throws Exception {
    for (String strategy : List.of("singlePeer", "multiplePeers")) {
      Room room = new Room(strategy + ".xml", "saveStrategy=" + strategy);
      room.edit(1, "one ");
      room.edit(2, "two ");
      // Both peers insert at offset 3, so the later edit comes first: "two one text". The save is
      // made through peer 2's document.
      assertEquals(204, send("save/" + room.docIds[2], "").statusCode());
      assertEquals(String.format(XML, "two one text"), Files.readString(room.file));

      // One commit per peer, each with the document as that peer left it, or one for all.
      room.edit(1, "three ");
      room.edit(2, "four ");
      // Takes the snapshots a save would commit, without writing. singlePeer gives one per peer,
      // in order, each as that peer left it; multiplePeers gives a single one with all edits.
      List<DocumentSnapshot> snapshots = ConcurrentEditorSnapshotSaverFactory
          .build(model(room.docIds[1]).getAuthorAccess().getEditorAccess(), room.bundle()).takeSnapshots();
      List<String> expected = "singlePeer".equals(strategy)
          ? List.of("three two one text", "four three two one text") : List.of("four three two one text");
      assertEquals(expected.size(), snapshots.size());
      for (int i = 0; i < expected.size(); i++) {
        assertEquals(String.format(XML, expected.get(i)), new String(snapshots.get(i).getInputStream().readAllBytes()));
      }
    }
  }

  @Test
  void aFailedSaveClosesTheRoom() throws Exception {
    Room room = new Room("fails.xml", "saveStrategy=multiplePeers");
    try (Ws ann = room.connect(1)) {
      ann.next();
      room.edit(2, "lost ");
      assertEquals("sync", ann.next());
      // Putting a folder in place of the file makes writing fail. The save request still answers
      // 204, but the room is closed and unregistered, and the creator is told "closed".
      Files.delete(room.file);
      Files.createDirectory(room.file);
      assertEquals(204, send("save/" + room.docIds[2], "").statusCode());
      assertEquals("closed", ann.next());
      assertFalse(RoomsManagerWrapper.getInstance().getRoom(room.roomId).isPresent());
    }
  }

  @Test
  void inASharedSessionOnlyTheCreatorSavesReferences() throws Exception {
    Room room = new Room("shared.xml", "saveStrategy=singlePeer&roomType=sharedSession");
    Path ref = app.dataDir().resolve("shared-ref.xml");
    // Gives the creator's model unsaved content for a referenced file.
    change(room.docIds[1], access -> access.getEditorAccess().getUnsavedContentReferenceManager()
        .setUnsavedReferenceContent(toUrl(ref), "<ref/>".getBytes()));
    room.edit(2, "b ");
    String copy = "url=" + encode(app.dataDir().resolve("shared-copy.xml").toUri().toURL().toExternalForm());
    // In a shared session, a save-as by the joiner leaves the reference unwritten, and the
    // creator's save-as writes it.
    assertEquals(204, send("save-as/" + room.docIds[2], copy).statusCode());
    assertFalse(Files.exists(ref));
    assertEquals(204, send("save-as/" + room.docIds[1], copy).statusCode());
    assertEquals("<ref/>", Files.readString(ref));
  }

  private static int openSockets() {
    // Reads the count from the gauge kept in the servlet context.
    return ((ActiveWebSocketsGauge) app.context().getServletContext()
        .getAttribute(ActiveWebSocketsGauge.class.getName())).getValue();
  }

  private static void awaitOpenSockets(int count) throws InterruptedException {
    // Polls up to 100 times, 50 ms apart, so about five seconds, then asserts the count.
    for (int i = 0; i < 100 && openSockets() != count; i++) {
      Thread.sleep(50);
    }
    assertEquals(count, openSockets());
  }

  private static AuthorDocumentModel model(String docId) {
    // Each get is paired with a release. The returned model is used after the release.
    ServletDocumentModel model = cache.getDocumentModelById(docId);
    cache.releaseDocument(docId);
    return model.getAuthorDocumentModel();
  }

  private static void change(String docId, Consumer<AuthorAccess> change) {
    ServletDocumentModel model = cache.getDocumentModelById(docId);
    try {
      change.accept(model.getAuthorDocumentModel().getAuthorAccess());
    } finally {
      cache.releaseDocument(docId);
    }
  }

  private static java.net.URL toUrl(Path file) {
    try {
      return file.toUri().toURL();
    } catch (java.net.MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private static JsonNode post(String path, String form) throws Exception {
    HttpResponse<String> response = send(path, form);
    assertEquals(200, response.statusCode(), response.body());
    return JSON.readTree(response.body());
  }

  /** Replaces "text" at the start of the paragraph with "test". */
  private static HttpResponse<String> replace(String docId) throws Exception {
    // A spellchecker replace posted as JSON at node 3, distance 0. Besides its edit, the answer
    // carries changes other peers made, and a document no longer open gives 404.
    return app.send(HttpRequest.newBuilder(app.uri("/rest/v27.1.0/spellchecker/suggestions/replace")).header("X-Requested-With",
        "XMLHttpRequest").header("Content-Type", "application/json").POST(BodyPublishers.ofString("{\"docId\":\"" + docId
        + "\",\"oldWord\":\"text\",\"newWord\":\"test\",\"startPosition\":{\"nodeId\":3,\"sentinelType\":0,\"distance\":0}}")));
  }

  private static HttpResponse<String> send(String path, String form) throws Exception {
    // Posts the form to the versioned document REST path.
    return app.post("/rest/v27.1.0/doc/" + path, form);
  }

  /**
   * A WebSocket client that reads what the server sends and never answers its pings.
   */
  private static final class Ws implements AutoCloseable {
    /**
     * A plain socket, so close codes and unanswered pings stay visible.
     */
    private final Socket socket;
    private final DataInputStream in;

    Ws(String path) throws IOException {
      socket = new Socket("localhost", app.uri("/").getPort());
      // A read that waits more than five seconds fails the test instead of hanging.
      socket.setSoTimeout(5000);
      // A fixed upgrade request under the /webapp context; the key's accept value is not checked.
      socket.getOutputStream().write(("GET /webapp" + path + " HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\n"
          + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
          .getBytes(StandardCharsets.US_ASCII));
      in = new DataInputStream(socket.getInputStream());
      String status = readLine();
      // Only a 101 switch is accepted; the header lines are read up to the blank line and dropped.
      assertTrue(status.contains(" 101 "), status);
      while (!readLine().isEmpty()) {
        // the response headers
      }
    }

    /**
     * @return The next text message, or "close code reason"; pings are skipped.
     */
    String next() throws IOException {
      while (true) {
        // The low four bits of the first byte hold the opcode.
        int opcode = in.readUnsignedByte() & 0x0f;
        // The mask bit is dropped. A length of 126 means a two-byte length follows.
        int length = in.readUnsignedByte() & 0x7f;
        byte[] payload = in.readNBytes(length == 126 ? in.readUnsignedShort() : length);
        // Opcode 1 is a text frame and 8 a close. Anything else, pings included, is read and
        // skipped.
        if (opcode == 1) {
          return new String(payload, StandardCharsets.UTF_8);
        } else if (opcode == 8) {
          // The close code is the first two bytes, big-endian (0x03 0xE8 gives 1000), and the rest
          // is the reason.
          return "close " + ((payload[0] & 0xff) << 8 | payload[1] & 0xff) + " "
              + new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8);
        }
      }
    }

    private String readLine() throws IOException {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      // Reads up to "\n" and drops each "\r".
      for (int b = in.read(); b != '\n'; b = in.read()) {
        if (b != '\r') {
          line.write(b);
        }
      }
      return line.toString(StandardCharsets.US_ASCII);
    }

    @Override
    public void close() throws IOException {
      socket.close();
    }
  }
}
