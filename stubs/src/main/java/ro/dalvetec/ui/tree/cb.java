package ro.dalvetec.ui.tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Stand-in for the editor engine's base tree model (the engine is not part of this code): keeps the
 * listeners and answers leaves from the child count; subclasses give the root and the children.
 */
public abstract class cb implements javax.swing.tree.TreeModel {

  private final List<TreeModelListener> listeners = new CopyOnWriteArrayList<>();

  @Override
  public boolean isLeaf(Object node) {
    return getChildCount(node) == 0;
  }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
    // The nodes are not edited through the tree.
  }

  @Override
  public void addTreeModelListener(TreeModelListener l) {
    listeners.add(l);
  }

  @Override
  public void removeTreeModelListener(TreeModelListener l) {
    listeners.remove(l);
  }
}
