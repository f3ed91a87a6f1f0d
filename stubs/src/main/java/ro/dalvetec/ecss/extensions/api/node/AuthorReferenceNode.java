package ro.dalvetec.ecss.extensions.api.node;

/**
 * Stand-in for the editor engine's reference node (the engine is not part of this code): it holds the
 * expanded content of a referenced resource.
 */
public class AuthorReferenceNode extends AuthorParentNode {

  private static final long serialVersionUID = 1L;

  /**
   * The name shown for the reference.
   */
  private final String displayName;

  /**
   * Constructor.
   *
   * @param displayName The name shown for the reference.
   */
  AuthorReferenceNode(String displayName) {
    this.displayName = displayName;
  }

  /**
   * @return The name shown for the reference, <code>"#error"</code> when it could not be expanded.
   */
  public String getDisplayName() {
    return displayName;
  }

  @Override
  public int getType() {
    return NODE_TYPE_REFERENCE;
  }
}
