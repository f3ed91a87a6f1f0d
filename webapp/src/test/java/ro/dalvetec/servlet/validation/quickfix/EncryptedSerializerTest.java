/*
 * Checks that EncryptedSerializer turns a map into a string that does not show its contents and
 * reads it back as an equal map. The test then changes one character at index 20 and expects that
 * string to be refused with IllegalArgumentException.
 */
package ro.dalvetec.servlet.validation.quickfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Values turned into encrypted strings and back.
 */
class EncryptedSerializerTest {

  @Test
  void valueComesBackFromItsEncryptedStringUnlessAltered() {
    EncryptedSerializer serializer = new EncryptedSerializer();
    Map<String, Object> value = Map.of("fix", "add-id", "offset", 3);
    String encrypted = serializer.serializeEncrypted(value);
    assertFalse(encrypted.contains("add-id"));
    assertEquals(value, serializer.deserializeEncrypted(encrypted, Map.class));
    // Replaces the character at index 20 with one that is surely different ('B' if it was 'A',
    // else 'A'), so the string must be at least 21 characters long.
    String altered = encrypted.substring(0, 20) + (encrypted.charAt(20) == 'A' ? 'B' : 'A') + encrypted.substring(21);
    assertThrows(IllegalArgumentException.class, () -> serializer.deserializeEncrypted(altered, Map.class));
  }
}
