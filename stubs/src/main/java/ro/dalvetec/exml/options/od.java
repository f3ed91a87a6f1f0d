package ro.dalvetec.exml.options;

import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.options.o;
import ro.dalvetec.options.u;

/**
 * Stand-in for the editor engine's options group node (the engine is not part of this code): a named
 * node with an ordered list of children.
 */
public class od extends o implements u {

  private final List<Object> children = new ArrayList<>();

  /**
   * Constructor.
   *
   * @param name The group name.
   */
  public od(String name) {
    super(name);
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
