package ro.dalvetec.servlet.collaboration;

import javax.swing.text.BadLocationException;

import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorIdIndex;
import ro.dalvetec.servlet.patches.CaretPosition;
import ro.dalvetec.servlet.patches.IdNotGeneratedException;

/**
 * A position in a document, kept relative to the innermost node that holds it: the distance from
 * the node's start sentinel. It is named to a client as a {@link CaretPosition} of the node's id
 * in that client's model.
 */
public class RelativePosition {

  private final AuthorNode node;
  private final int distance;

  /**
   * @param controller The controller of the document.
   * @param offset A position in the document.
   * @throws BadLocationException When the position is outside the document.
   */
  public RelativePosition(AuthorDocumentController controller, int offset) throws BadLocationException {
    node = controller.getNodeAtOffset(offset);
    distance = offset - node.getStartOffset() - 1;
  }

  /**
   * @param indexer The index of a model's nodes.
   * @return The position relative to the node's id in that index.
   * @throws IdNotGeneratedException When the node has no id in that index.
   */
  public CaretPosition toCaretPosition(AuthorIdIndex<AuthorNode> indexer) throws IdNotGeneratedException {
    Long nodeId = indexer.getIdIfExists(node);
    if (nodeId == null) {
      throw new IdNotGeneratedException("The node at " + node.getStartOffset() + " has no id.");
    }
    return new CaretPosition(nodeId, CaretPosition.BEFORE, distance);
  }
}
