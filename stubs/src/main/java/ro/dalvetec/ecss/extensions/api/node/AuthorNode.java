package ro.dalvetec.ecss.extensions.api.node;

import java.io.Serializable;

/**
 * Stand-in for the editor engine's document node (the engine is not part of this code). In the
 * engine's offset model each node takes a start and an end position around its content, and each
 * character of text takes one position between them.
 */
public abstract class AuthorNode implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Type of an element.
   */
  public static final int NODE_TYPE_ELEMENT = 0;
  /**
   * Type of the document node.
   */
  public static final int NODE_TYPE_DOCUMENT = 1;
  /**
   * Type of a node that holds the expanded content of a referenced resource.
   */
  public static final int NODE_TYPE_REFERENCE = 7;

  /**
   * The parent, <code>null</code> for the document.
   */
  AuthorParentNode parent;
  /**
   * The start position.
   */
  int startOffset;
  /**
   * The end position.
   */
  int endOffset;

  /**
   * @return The start position of the node.
   */
  public int getStartOffset() {
    return startOffset;
  }

  /**
   * @return The end position of the node.
   */
  public int getEndOffset() {
    return endOffset;
  }

  /**
   * @return The parent node, <code>null</code> for the document.
   */
  public AuthorNode getParent() {
    return parent;
  }

  /**
   * @return The node type, one of the <code>NODE_TYPE_*</code> constants.
   */
  public abstract int getType();
}
