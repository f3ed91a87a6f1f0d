package ro.dalvetec.options;

/**
 * Stand-in for the editor engine's options tree node that has children (the engine is not part of
 * this code).
 */
public interface u {

  /**
   * @param index The child index.
   * @return The child.
   */
  Object getChildAt(int index);

  /**
   * @return The number of children.
   */
  int getChildCount();

  /**
   * @param child A node.
   * @return The index of the child, -1 when it is not a child.
   */
  int indexOf(Object child);
}
