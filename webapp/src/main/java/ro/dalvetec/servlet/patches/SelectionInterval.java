package ro.dalvetec.servlet.patches;

/**
 * One interval of a selection made of several (the cells of a table column, say).
 */
public class SelectionInterval {

  /**
   * Where the interval starts.
   */
  public CaretPosition start;

  /**
   * Where the interval ends.
   */
  public CaretPosition end;
}
