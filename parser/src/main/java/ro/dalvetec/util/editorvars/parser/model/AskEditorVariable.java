package ro.dalvetec.util.editorvars.parser.model;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The "ask" editor variable.
 */
public class AskEditorVariable extends EditorVariable {

  /**
   * The variable name.
   */
  private static final String ASK_NAME = "ask";
  /**
   * The input type.
   */
  private final LexicalItem inputType;
  /**
   * The value enumeration.
   */
  private Iterable<LexicalItem> valueEnumeration;
  /**
   * The default value.
   */
  private final LexicalItem defaultValue;
  /**
   * The answer ID.
   */
  private final LexicalItem answerId;
  /**
   * The variable message.
   */
  private final LexicalItem message;

  /**
   * Constructor.
   * 
   * @param message Optional message variable to the user (which appears in the dialog explaining what answer is expected).
   * @param inputType Input type description. See {@link ro.dalvetec.exml.workspace.api.editor.variables.EditorVariableForm}.
   * @param valueEnumeration Optional enumeration of possible values for the variable and their labels. Format: value1,label1,value2,label2...
   * @param defaultValue Optional default value for the variable.
   * @param answerId An ID provided by the caller of the variable expansion to be able to identify
   * the respective question (to enable the persistence of the answer between calls within a session).
   */
  public AskEditorVariable(LexicalItem message, LexicalItem inputType, Iterable<LexicalItem> valueEnumeration,
      LexicalItem defaultValue, LexicalItem answerId) {
    super(ASK_NAME, Type.ASK_EDITOR_VARIABLE);
    this.message = message;
    this.inputType = inputType;
    this.valueEnumeration = valueEnumeration;
    // Null becomes an empty list, so hasPendingValue and getValueLabelMapping can iterate without
    // null checks.
    if(this.valueEnumeration == null) {
      this.valueEnumeration = Collections.emptyList();
    }
    this.defaultValue = defaultValue;
    this.answerId = answerId;
  }

  /**
   * @return The variable message.
   */
  public LexicalItem getMessage() {
    return message;
  }

  /**
   * @return The variable inputType.
   */
  public LexicalItem getInputType() {
    return inputType;
  }

  /**
   * @return The variable value enumeration.
   */
  public Iterable<LexicalItem> getValueEnumeration() {
    return valueEnumeration;
  }
  
  /**
   * @return The mapping from each enumerated value to its label.
   */
  public Map<LexicalItem, LexicalItem> getValueLabelMapping() {
    Map<LexicalItem, LexicalItem> m = new LinkedHashMap<LexicalItem, LexicalItem>();
    // Items are read as value,label pairs; a last value without a label is its own label. A single
    // item counts as pending and yields an empty map.
    if (!hasPendingValue()) {
      // build the map
      for (Iterator<LexicalItem> it = valueEnumeration.iterator();it.hasNext();) {
        LexicalItem value = it.next();
        LexicalItem label = it.hasNext() ? it.next() : value;
        m.put(value, label);
      }
    }
    return m;
  }

  /**
   * @return The variable default value.
   */
  public LexicalItem getDefaultValue() {
    return defaultValue;
  }

  /**
   * @return The variable answer ID.
   */
  public LexicalItem getAnswerId() {
    return answerId;
  }

  /**
   * Rebuilt on each call in this order: message, input type, enumeration items, default value,
   * answer ID. Null parts are skipped, so an item's position depends on which parts are present.
   */
  @Override
  public List<LexicalItem> getParams() {
    List<LexicalItem> params = new LinkedList<LexicalItem>();
    addMessage(params);
    addInputType(params);
    addValueEnumeration(params);
    addDefaultValue(params);
    addAnswerId(params);
    return params;
  }

  private void addMessage(List<LexicalItem> params) {
    if(message != null) {
      params.add(message);
    }
  }

  private void addInputType(List<LexicalItem> params) {
    if(inputType != null) {
      params.add(inputType);
    }
  }

  private boolean addValueEnumeration(List<LexicalItem> params) {
    boolean added = false;
    // Never null after the constructor, so every enumeration item is always copied.
    if(valueEnumeration != null) {
      added = true;
      for (Iterator<LexicalItem> iterator = valueEnumeration.iterator(); iterator.hasNext();) {
        LexicalItem lexicalItem = iterator.next();
        params.add(lexicalItem);
      }
    }
    return added;
  }

  private void addDefaultValue(List<LexicalItem> params) {
    if(defaultValue != null) {
      params.add(defaultValue);
    }
  }

  private void addAnswerId(List<LexicalItem> params) {
    if(answerId != null) {
      params.add(answerId);
    }
  }
  

  /**
   * Check if resolving the variable value has been delayed.
   * 
   * @return <code>true</code> if resolving the variable value has been delayed,
   * <code>false</code> otherwise. 
   */
  public boolean hasPendingValue() {
    // Pending means the enumeration holds exactly one item. An empty list gives false, [a] gives
    // true, and [a, b] gives false.
    boolean hasPending = false;
    Iterator<LexicalItem> it = valueEnumeration.iterator();
    if (it.hasNext()) {
      it.next();
      hasPending = !it.hasNext();
    }
    return hasPending;
  }
}
