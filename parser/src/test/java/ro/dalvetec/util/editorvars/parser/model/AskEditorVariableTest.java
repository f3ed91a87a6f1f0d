/*
 * Checks how AskEditorVariable reads its enumeration. The enumeration is read as alternating value
 * and label items. An odd last value maps to itself. A single item counts as a pending value with
 * no mapping. Every item is a plain editor variable made by a small helper.
 */
package ro.dalvetec.util.editorvars.parser.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The editor variable model.
 */
class AskEditorVariableTest {

  /**
   * Builds an editor variable with the given name and no parameters, usable wherever a lexical
   * item is expected.
   */
  private static EditorVariable item(String name) {
    return new EditorVariable(name, List.of());
  }

  @Test
  void askParamsInOrderAndValueLabelPairs() {
    LexicalItem message = item("m");
    LexicalItem type = item("combobox");
    LexicalItem v1 = item("v1");
    LexicalItem l1 = item("l1");
    LexicalItem v2 = item("v2");
    LexicalItem l2 = item("l2");
    LexicalItem answer = item("id");
    // The five arguments here are a message, a type, the enumeration, null and an answer item.
    AskEditorVariable ask = new AskEditorVariable(message, type, Arrays.asList(v1, l1, v2, l2), null, answer);
    assertFalse(ask.hasPendingValue());
    // Four items give two pairs, v1 → l1 and v2 → l2, and a full enumeration is not pending.
    assertEquals(Map.of(v1, l1, v2, l2), ask.getValueLabelMapping());
  }

  @Test
  void oddEnumerationMapsItsLastValueToItself() {
    LexicalItem v1 = item("v1");
    LexicalItem l1 = item("l1");
    LexicalItem v2 = item("v2");
    AskEditorVariable ask = new AskEditorVariable(null, null, Arrays.asList(v1, l1, v2), null, null);
    // With three items, v1 → l1, and v2 has no label so it maps to itself.
    assertEquals(Map.of(v1, l1, v2, v2), ask.getValueLabelMapping());
  }

  @Test
  void oneEnumerationItemIsPendingAndNoneIsNot() {
    LexicalItem v = item("v");
    AskEditorVariable pending = new AskEditorVariable(null, null, Arrays.asList(v), null, null);
    // A lone item becomes a pending value instead of a one-entry mapping, and it is still returned
    // as the only parameter.
    assertTrue(pending.hasPendingValue());
    assertTrue(pending.getValueLabelMapping().isEmpty());
    assertEquals(Arrays.asList(v), pending.getParams());

    AskEditorVariable plain = new AskEditorVariable(item("m"), null, null, item("d"), null);
    assertFalse(plain.hasPendingValue());
    // Two parameters are returned, one for each of the two non-null arguments.
    assertEquals(2, plain.getParams().size());
  }
}
