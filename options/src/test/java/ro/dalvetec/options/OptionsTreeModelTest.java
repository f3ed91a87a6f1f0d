/*
 * Checks that the options tree model answers the child queries through the node's own methods when
 * the node implements u. Any other object is treated as a leaf: it has zero children, a null child
 * and index -1. The model's own root prints as "root" and has no children.
 */
package ro.dalvetec.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The options tree model.
 */
class OptionsTreeModelTest {

  /**
   * Test input: a group node with the given children.
   */
  private static final class Group implements u {
    private final List<Object> children;

    Group(Object... children) {
      // List.of makes the child list immutable and throws on a null child.
      this.children = List.of(children);
    }

    @Override
    public Object getChildAt(int index) {
      return children.get(index);
    }

    @Override
    public int getChildCount() {
      return children.size();
    }

    @Override
    public int indexOf(Object child) {
      return children.indexOf(child);
    }
  }

  @Test
  void groupsGiveTheirChildrenAndOtherNodesNone() {
    OptionsTreeModel model = new OptionsTreeModel();
    assertEquals("root", model.getRoot().toString());
    assertEquals(0, model.getChildCount(model.getRoot()));

    Group group = new Group("a", "b");
    assertEquals(2, model.getChildCount(group));
    assertEquals("b", model.getChild(group, 1));
    assertEquals(1, model.getIndexOfChild(group, "b"));
    // A child that is not in the group gives -1, as List.indexOf does.
    assertEquals(-1, model.getIndexOfChild(group, "c"));

    assertEquals(0, model.getChildCount("a"));
    // Asking a leaf for a child returns null instead of throwing.
    assertNull(model.getChild("a", 0));
    assertEquals(-1, model.getIndexOfChild("a", "b"));
  }
}
