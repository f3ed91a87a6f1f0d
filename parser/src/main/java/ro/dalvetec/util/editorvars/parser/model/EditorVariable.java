package ro.dalvetec.util.editorvars.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents an editor variable.
 */
public class EditorVariable extends LexicalItem {
  
  /**
   * The variable name
   */
  private final String name;
  /**
   * The variable params.
   */
  private List<LexicalItem> params;


  /**
   * Constructor.
   * 
   * @param name The variable name. Cannot be <code>null</code>.
   * @param params The variable parameters.
   */
  public EditorVariable(String name, List<LexicalItem> params) {
    super(Type.EDITOR_VARIABLE);
    this.name = name;
    // Null params become an immutable empty list.
    this.params = params == null ? Collections.<LexicalItem>emptyList() : params;
  }

  /**
   * Constructor for subclasses.
   *
   * @param name The variable name. Cannot be <code>null</code>.
   * @param type  The variable type.
   */
  protected EditorVariable(String name, Type type) {
    // Params stay null here. toString tolerates that, but getParams would throw
    // NullPointerException unless a subclass overrides it, as AskEditorVariable does.
    super(type);
    this.name = name;
  }

  /**
   * @return The variable name.
   */
  public String getName() {
    return name;
  }

  /**
   * @return The variable params.
   */
  public List<LexicalItem> getParams() {
    // A copy is returned, so callers cannot change the stored params.
    return new ArrayList<LexicalItem>(params);
  }
  
  private String  paramsToString(){
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append('(');
    for (LexicalItem param : params) {
      stringBuilder.append("\n    ").append(param);
    }
    stringBuilder.append("\n  )");
    return stringBuilder.toString();
  }
  
  @Override
  public String toString() {
    // With no params this prints "'${name}', type: " followed by the type, and with params each
    // one goes on its own indented line.
    return "'${" + name + ((params == null || params.isEmpty()) ? "": (paramsToString()) + "\n") + "}', type: " + getType();
  }

  @Override
  public String getStringValue() {
    return getName();
  }
}
