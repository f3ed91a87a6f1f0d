/*
 * Tests CaretPosition, which describes a document offset as a node id, a side (BEFORE or AFTER)
 * and a distance, and turns it back into an offset through the node index. One small document is
 * parsed from inline XML for each test instance. The tests check that every inner offset
 * round-trips, that out-of-range offsets are clamped, how offsets inside a hidden node are moved
 * out of it, and the fallbacks for nodes without an id. They also read a Selection back from
 * URI-encoded JSON written by Jackson.
 */
package ro.dalvetec.servlet.patches;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ro.dalvetec.servlet.patches.CaretPosition.AFTER;
import static ro.dalvetec.servlet.patches.CaretPosition.BEFORE;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.ecss.extensions.api.node.AuthorDocument;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorIdIndex;

/**
 * Offsets to positions relative to node ids and back, and selections in JSON. Node ids: document 1,
 * topic 2, p 3, b 4, table 5, row 6, cell 7, sec 8, hidden p 9.
 */
class CaretPositionTest {

  private final AuthorDocumentModel model;
  private final AuthorAccess access;
  private final AuthorIdIndex<AuthorNode> index;

  CaretPositionTest() throws Exception {
    String xml = "<topic><p>ab<b>cd</b>ef</p><table><row><cell>x</cell></row></table>"
        + "<sec><p hidden=''>zz</p>end</sec></topic>";
    // The document is built straight from the bytes, and the empty map gives no editing context.
    model = new AuthorDocumentModel(new URL("file:/doc.xml"),
        new AuthorDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "file:/doc.xml"), Map.of());
    access = model.getAuthorAccess();
    index = model.getNodeIndexer();
  }

  @Test
  void offsetsRoundTripThroughTheLastChildBeforeThemOrTheirNodeStart() {
    int length = access.getDocumentController().getAuthorDocumentNode().getLength();
    // Covers every offset strictly inside the document, from 1 to length - 2: each one must give a
    // position whose getOffset returns it.
    for (int offset = 1; offset < length - 1; offset++) {
      assertEquals(offset, position(offset, index, false).get().getOffset(index));
    }
    AuthorNode b = node(4);
    // The offset right after <b> ends is described from b itself: id 4, AFTER, distance 0.
    assertEquals(new CaretPosition(4, AFTER, 0), position(b.getEndOffset() + 1, index, false).get());
    // The start of <b> is described from its parent p (id 3), BEFORE, distance 2, the two
    // characters of "ab" that come before it.
    assertEquals(new CaretPosition(3, BEFORE, 2), position(b.getStartOffset(), index, false).get());
    // Clamped inside the document.
    assertEquals(position(1, index, false), position(-5, index, false));
    assertEquals(position(length - 1, index, false), position(length + 10, index, false));

    // Id -1 makes the distance an absolute offset. An id missing from the index throws
    // IllegalArgumentException.
    assertEquals(17, new CaretPosition(-1, BEFORE, 17).getOffset(index));
    assertThrows(IllegalArgumentException.class, () -> new CaretPosition(99, BEFORE, 0).getOffset(index));
  }

  @Test
  void hiddenOffsetsMoveOutOfTheHiddenNode() {
    AuthorNode hidden = node(9);
    // Two offsets past the start of the hidden p (id 9), which puts it inside the text "zz".
    int inside = hidden.getStartOffset() + 2;
    // The fourth argument picks where the offset goes: true moves it just past the hidden node,
    // false to its start.
    assertEquals(position(hidden.getEndOffset() + 1, index, false),
        CaretPosition.createCaretPosition(inside, access, index, true, false));
    assertEquals(position(hidden.getStartOffset(), index, false),
        CaretPosition.createCaretPosition(inside, access, index, false, false));
  }

  @Test
  void nodesWithoutIdFallBackToTheTableOrTheFirstAncestorWithId() {
    // An index that hides the ids of b (4) and cell (7), while every other node keeps its id.
    AuthorIdIndex<AuthorNode> noCellNorB = new AuthorIdIndex<AuthorNode>() {
      @Override
      public Long getIdIfExists(AuthorNode node) {
        return Set.of(node(4), node(7)).contains(node) ? null : index.getIdIfExists(node);
      }
    };
    int inCell = node(7).getStartOffset() + 1;
    // With the fallback, an offset in the cell is described from the table (5). Without it there
    // is no position at all.
    assertEquals(Optional.of(new CaretPosition(5, BEFORE, 0)), position(inCell, noCellNorB, true));
    assertEquals(Optional.empty(), position(inCell, noCellNorB, false));
    // Inside b, the fallback goes to the first ancestor that has an id, p (3).
    assertEquals(Optional.of(new CaretPosition(3, BEFORE, 0)), position(node(4).getStartOffset() + 1, noCellNorB, true));
  }

  @Test
  void selectionsReadFromUriEncodedJson() throws Exception {
    Selection selection = new Selection(new CaretPosition(4, AFTER, 2), new CaretPosition(7, BEFORE, -1), true);
    String json = new ObjectMapper().writeValueAsString(selection);
    // The Selection constructor decodes the URI encoding before it reads the JSON, and the
    // negative distance and the backwards flag come back unchanged.
    Selection read = new Selection(URLEncoder.encode(json, StandardCharsets.UTF_8));
    assertEquals(new CaretPosition(4, AFTER, 2), read.getStartCaretPosition());
    assertEquals(new CaretPosition(7, BEFORE, -1), read.getEndCaretPosition());
    assertTrue(read.isBackwards());

    // JSON that lacks the other fields fails with a RuntimeException whose cause is the project's
    // NumberFormatException.
    RuntimeException missing = assertThrows(RuntimeException.class,
        () -> new Selection(URLEncoder.encode("{\"startDistance\":1}", StandardCharsets.UTF_8)));
    assertInstanceOf(ro.dalvetec.basic.util.NumberFormatException.class, missing.getCause());
  }

  private Optional<CaretPosition> position(int offset, AuthorIdIndex<AuthorNode> index, boolean fallback) {
    // Uses the test's access, but takes the index as a parameter so that the fallback test can
    // pass its reduced index.
    return CaretPosition.createCaretPosition(offset, access, index, fallback);
  }

  private AuthorNode node(long id) {
    return index.getObjectById(id);
  }
}
