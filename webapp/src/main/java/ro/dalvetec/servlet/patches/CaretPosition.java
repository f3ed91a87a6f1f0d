package ro.dalvetec.servlet.patches;

import com.google.common.base.Objects;

import java.util.List;
import java.util.Optional;

import javax.swing.text.BadLocationException;
import javax.ws.rs.FormParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.ecss.css.Styles;
import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.node.AuthorNode;
import ro.dalvetec.ecss.extensions.api.node.AuthorParentNode;
import ro.dalvetec.ecss.extensions.api.node.AuthorReferenceNode;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorIdIndex;

/**
 * Represents a caret position in a document.
 * <p>
 * If the referenceNodeId is not -1, then this refers to the distance from the
 * start or end of the node with the specified id. The sentinelType specified
 * if it is the start sentinel (BEFORE) or the end sentinel (AFTER) that should
 * be used as a reference for this caret.
 * 
 * The distance property can be negative, if the caret is before the reference
 * sentinel.
 */
public class CaretPosition {
  
  /**
   * Instances are filled from form parameters, so the fields are public and mutable.
   */
  private static final Logger log = LoggerFactory.getLogger(CaretPosition.class);

  @FormParam("distance")
  public int distance;
  
  @FormParam("referenceNodeId")
  public long nodeId;
  
  /**
   * Sentinel types: BEFORE measures from the node's start offset, AFTER from its end offset.
   */
  public static final int BEFORE = 0;
  public static final int AFTER = 1;
  @FormParam("sentinelType")
  public int sentinelType;
  
  /**
   * Empty constructor for jersey.
   */
  public CaretPosition() {}
  
  /**
   * Create a new caret position.
   * @param nodeId the node id
   * @param sentinelType the sentinel type (before or after)
   * @param distance the distance from the sentinel (can be negative)
   */
  public CaretPosition(long nodeId, int sentinelType, int distance) {
    this.nodeId = nodeId;
    this.sentinelType = sentinelType;
    this.distance = distance;
  }
  
  /**
   * Get a caret offset using a node indexer.
   * 
   * @param index the node indexer to provide the mappings between node and ids
   * @return the offset of the caret position in the document.
   */
  public int getOffset(AuthorIdIndex<AuthorNode> index) {
    // An id of -1 means the distance is already an absolute document offset.
    if (nodeId == -1) {
      return distance;
    }
    // The id must map to a parent node; an unknown id is rejected below.
    AuthorParentNode relativeNode = 
        (AuthorParentNode) index.getObjectById(nodeId);
    if (relativeNode == null) {
      throw new IllegalArgumentException("relativeNodeId: " + nodeId);
    }
    int sentinelOffset;
    if (sentinelType == BEFORE) {
      sentinelOffset = relativeNode.getStartOffset();
    } else {
      sentinelOffset = relativeNode.getEndOffset();
      // When the parent is a reference node whose end sits right after this node's end, the
      // reference point moves one offset further.
      if (isParentSentinelSkipped(relativeNode)) {
        // Hack for computing the correct caret position when the parent
        // sentinel is skipped
        sentinelOffset = relativeNode.getEndOffset() + 1;
      }
    }
    // The +1 pairs with the -1 used when creating positions. For a node starting at 40, BEFORE
    // with distance 0 gives 41, the first offset inside the node.
    return sentinelOffset + distance + 1;
  }
  
  private boolean isParentSentinelSkipped(AuthorParentNode node) {
    AuthorNode parent = node.getParent();
    return parent != null && parent.getType() == AuthorNode.NODE_TYPE_REFERENCE
        && parent.getEndOffset() == node.getEndOffset() + 1;
  }

  /**
   * Create a caret position at the given offset in the given document.
   * 
   * @param offset Caret offset in document.
   * @param authorAccess Access to Oxygen, to check position of original offset in case it is in an invisible position.
   * @param indexer Indexer to compute caret position.
   * @param forward If original offset is in an invisible position decide to go in next to previous visible position.
   * @param fallbackForNonIndexedNodes is true then a fallback will be used for non indexed nodes 
   * @return Object which contains caret position. 
   */
  public static Optional<CaretPosition> createCaretPosition(int offset, AuthorAccess authorAccess,
      AuthorIdIndex<AuthorNode> indexer, boolean forward, boolean fallbackForNonIndexedNodes) {
    // Caret position should be into a tag or book mark or into some other visible content.
    // We try to prevent to set a caret position before or after such element.
    try {
      // If this fails, the unadjusted offset is used.
      offset = authorAccess.getEditorAccess().moveOutOfInvisibleBounds(offset, forward);
    } catch (BadLocationException ble) {
      // This is unexpected.
      log.warn("Could not compute a caret position for offset: " + offset, ble);
    }
    
    return createCaretPosition(offset, authorAccess, indexer, fallbackForNonIndexedNodes);
  }
  
  /**
   * Create a caret position at the given offset in the given document.
   * 
   * @param offset Caret offset in document.
   * @param authorAccess Access to Oxygen.
   * @param indexer Indexer to compute caret position.
   * @param fallbackForNonIndexedNodes is true then a fallback will be used for non indexed nodes 
   * @return Object which contains caret position. 
   */
  public static Optional<CaretPosition> createCaretPosition(int offset, AuthorAccess authorAccess,
      AuthorIdIndex<AuthorNode> indexer, boolean fallbackForNonIndexedNodes) {
    Optional<CaretPosition> caretPosition = Optional.empty();

    // Clamps to 1..length-1, so the caret never lands on the document's own first or last offset.
    offset = fixOffset(offset, authorAccess.getDocumentController());
    
    AuthorParentNode nodeAtOffset = null;
    try {
      nodeAtOffset = (AuthorParentNode)
          authorAccess.getDocumentController().getNodeAtOffset(offset);
    } catch (BadLocationException e) {
      log.warn("Error computing caret position", e);
    }
    if (nodeAtOffset == null) {
      return caretPosition;
    }
    List<AuthorNode> contentNodes = nodeAtOffset.getContentNodes();

    AuthorNode referenceNode = nodeAtOffset;
    int sentinelType = BEFORE;
    // The reference becomes the last child starting before the offset, measured from its end. If
    // there is none, the start of the node at the offset is used.
    for (int i = 0; i < contentNodes.size(); i++) {
      AuthorNode currentNode = contentNodes.get(i);
      if (currentNode.getStartOffset() >= offset) {
        break;
      }
      referenceNode = currentNode;
      sentinelType = AFTER;
    }
    Long nodeId = indexer.getIdIfExists(referenceNode);
    if (nodeId != null) {
      int distance;
      if (sentinelType == BEFORE) {
        // This is the inverse of getOffset: offset = sentinel + distance + 1.
        distance = offset - referenceNode.getStartOffset() - 1;
      } else {
        distance = offset - referenceNode.getEndOffset() - 1;
      }
      caretPosition = Optional.of(new CaretPosition(nodeId, sentinelType, distance));
    } else {
      // A reference node that is not indexed is resolved through its own content.
      if (referenceNode.getType() == AuthorNode.NODE_TYPE_REFERENCE) {
        caretPosition = createCaretPositionRelativeToReferenceNode(offset, indexer, (AuthorReferenceNode) referenceNode);
      } else if (fallbackForNonIndexedNodes) {
        // A fallback to first node where mapped
        Optional<AuthorNode> tableAncestor = getTableAncestor(referenceNode, authorAccess);
        if (tableAncestor.isPresent()) {
          // A fallback to be inside table
          nodeId = indexer.getIdIfExists(tableAncestor.get());
          if (nodeId != null) {
            caretPosition = Optional.of(new CaretPosition(nodeId, BEFORE, 0));
          }
        } else {
          caretPosition = fallbackToFirstMappedAncestorID(indexer, caretPosition, referenceNode);
        }
      }
    }
    return caretPosition;
  }

  /**
   * A fallback to set anchor in ancestors that are mapped. 
   * @param indexer  Indexer to compute anchor.
   * @param caretPosition The resulted caret position if the fallback succeed.
   * @param referenceNode  Original anchor.
   * 
   * @return anchor position.
   */
  private static Optional<CaretPosition> fallbackToFirstMappedAncestorID(AuthorIdIndex<AuthorNode> indexer,
      Optional<CaretPosition> caretPosition, AuthorNode referenceNode) {
    // The search starts at the parent, so the node itself is never used.
    AuthorNode current = referenceNode.getParent();
    Long firstMappedAncestorID = null;
    while (current != null) {
      Long id = indexer.getIdIfExists(current);
      if (id != null) {
        firstMappedAncestorID = id;
        break;
      }
      current = current.getParent();
    }
    if (firstMappedAncestorID != null) {
      caretPosition = Optional.of(new CaretPosition(firstMappedAncestorID, BEFORE, 0));
    }
    return caretPosition;
  }

  /**
   * Create a caret position when the result is in a reference node.
   *
   * @param offset Caret offset.
   * @param indexer Indexer to compute caret position.
   * @param referenceNode The reference node.
   * 
   * @return The caret position if any.
   */
  private static Optional<CaretPosition> createCaretPositionRelativeToReferenceNode(int offset,
      AuthorIdIndex<AuthorNode> indexer, AuthorReferenceNode referenceNode) {
    Optional<CaretPosition> referenceCaretPosition = Optional.empty();
    // Nodes displayed as "#error" are measured from the node's start without the -1 used
    // elsewhere.
    if (referenceNode.getDisplayName().equals("#error")) {
      //Put the caret before the reference node.
      Long nodeId = indexer.getIdIfExists(referenceNode);
      int distance = offset - referenceNode.getStartOffset();
      if (nodeId != null) {
        referenceCaretPosition = Optional.of(new CaretPosition(nodeId, BEFORE, distance));
      }
    } else {
      List<AuthorNode> referencedNodes = referenceNode.getContentNodes();
      // The -2 makes up for the extra offset that getOffset adds when the reference node ends
      // right after this node. Last node end 50, reference end 51, offset 53 gives distance 1, and
      // getOffset returns 50+1+1+1 = 53.
      AuthorNode lastReferencedNode = referencedNodes.get(referencedNodes.size() - 1);
      Long nodeId = indexer.getIdIfExists(lastReferencedNode);
      if (nodeId != null) {
        int distance = offset - lastReferencedNode.getEndOffset() - 2;
        // In a reference place the caret after that, but before its closing tag.
        referenceCaretPosition = Optional.of(new CaretPosition(nodeId, AFTER, distance));
      }
    }
    return referenceCaretPosition;
  }

  /**
   * In case we have no nodeID creation possibility we 
   * will search for first table ancestor to put the caret in.
   * 
   * @param referenceNode The initial reference node for caret 
   * @param authorAccess Author access.
   * 
   * @return The table ancestor if found.
   */
  private static Optional<AuthorNode> getTableAncestor(AuthorNode referenceNode, AuthorAccess authorAccess) {
    // The node itself is not checked; only its ancestors are.
    AuthorNode candidate = referenceNode.getParent();
    Optional<AuthorNode> ancestor = Optional.empty();
    
    while (candidate instanceof AuthorNode) {
      Styles styles = authorAccess.getEditorAccess().getStyles(candidate);
      if (styles.isTable()) {
        ancestor = Optional.of(candidate);
        break;
      }
      
      candidate = candidate.getParent();
    }
    return ancestor;
  }

  /**
   * Make caret offset inside document length.
   * 
   * @param offset Original offset.
   * @param authorDocumentController Used to get document length.
   * @return Valid offset in document.
   */
  private static int fixOffset(int offset, AuthorDocumentController authorDocumentController) {
    // For length 100, offset 250 becomes 99 and offset -3 becomes 1.
    if (offset <= 0) {
      offset = 1;
    } else {
      int docLength = authorDocumentController.getAuthorDocumentNode().getLength();
      if (offset >= docLength) {
        offset = docLength - 1;
      }
    }
    return offset;
  }
  
  @Override
  public String toString() {
    return "Node id: " + nodeId + " sentinel type: " + sentinelType
        + " distance: " + distance;
  }
  
  @Override
  public int hashCode() {
    // Uses the same three fields as equals, so equal positions hash alike.
    return Objects.hashCode(
        distance, nodeId, sentinelType);
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof CaretPosition) {
      CaretPosition otherCp = (CaretPosition) other;
      return this.distance == otherCp.distance
          && this.nodeId == otherCp.nodeId
              && this.sentinelType == otherCp.sentinelType;
    }
    return false;
  }

  /**
   * Return a new caret position resulting from adding an offset to the current
   * distance.
   * @param offset the offset to add
   * @return the new caret position
   */
  public CaretPosition addOffset(int offset) {
    // This returns a new instance; this position is left unchanged.
    CaretPosition position = new CaretPosition();
    position.distance = this.distance + offset;
    position.nodeId = this.nodeId;
    position.sentinelType = this.sentinelType;
    return position;
  }
  
  /**
   * Return the offset of the reference sentinel of the reference node of this
   * caret position.
   * @param indexer the node indexer to provide the mappings between node and ids
   * @return the offset of the reference sentinel
   */
  public int getReferenceSentinelOffsset(AuthorIdIndex<AuthorNode> indexer) {
    // With distance zero, getOffset returns the sentinel offset plus one, hence the -1.
    return addOffset(-distance).getOffset(indexer) -1;
  }

  /**
   * Create caret position for a node that is not indexed. 
   * 
   * @param node Node to put the caret after when possible.
   * @param indexer Used to map caret position.
   * 
   * @return Caret position.
   */
  public static Optional<CaretPosition> createAfterNotIndexedNodeCaretPosition(AuthorNode node,
      AuthorIdIndex<AuthorNode> indexer) {
    Optional<CaretPosition> caretPosition = Optional.empty();

    // The node must have a parent that is a parent node.
    final AuthorParentNode parent = (AuthorParentNode) node.getParent();
    List<AuthorNode> contentNodes = parent.getContentNodes();

    AuthorNode referenceNode = null;
    int offset = node.getEndOffset();
    for (int i = 0; i < contentNodes.size(); i++) {
      AuthorNode currentNode = contentNodes.get(i);
      // Picks the first indexed sibling that starts after the node ends; unindexed siblings in
      // between are skipped.
      if (currentNode.getStartOffset() > offset && indexer.getIdIfExists(currentNode) != null) {
        referenceNode = currentNode;
        break;
      }
    }

    if (referenceNode != null) {
      final Long nodeId = indexer.getIdIfExists(referenceNode);
      if (nodeId != null) {
        // BEFORE with -1 resolves to the sibling's start offset itself.
        caretPosition = Optional.of(new CaretPosition(nodeId, BEFORE, -1));
      }
    } else {
      // Probably a single empty node at the end of the content.
      final Long nodeId = indexer.getIdIfExists(parent);
      if (nodeId != null) {
        // AFTER with -1 resolves to the parent's end offset, which is inside the parent, before
        // its end.
        caretPosition = Optional.of(new CaretPosition(nodeId, AFTER, -1));
      }
    }
    return caretPosition;
  }
}
