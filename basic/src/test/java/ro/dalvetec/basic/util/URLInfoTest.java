/*
 * Checks how URLInfo handles query parameters that carry a prefix. By default the prefix is "oxy";
 * a second constructor argument sets another one. Prefixed parameters go into a map keyed by the
 * rest of the name, with decoded values. The URL can then be rebuilt with or without the plain
 * parameters, the custom parameters and the reference.
 */
package ro.dalvetec.basic.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URL;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * URLInfo's custom query parameters.
 */
class URLInfoTest {

  @Test
  void splitsCustomParametersAndRebuilds() throws Exception {
    URLInfo info = new URLInfo(new URL("http://h/p?x=1&oxyA=2&oxyB=a%20b&y=3#r"));
    assertEquals(Map.of("A", "2", "B", "a b"), info.getCustomQueryParameters());
    assertEquals("r", info.getReference());
    // Rebuilding keeps the plain parameters in their order and appends the custom ones afterwards.
    // The decoded "a b" is encoded again as %20.
    assertEquals("http://h/p?x=1&y=3&oxyA=2&oxyB=a%20b#r", info.getURL(true, true, true).toString());
    assertEquals("http://h/p?oxyA=2&oxyB=a%20b", info.getURL(false, true, false).toString());
    assertEquals("http://h/p", info.getURL(false, false, false).toString());
  }

  @Test
  void prefixAddedParametersAndTokensWithoutValue() throws Exception {
    // With the prefix "my", "myk=a=b" splits at its first '=', giving k → "a=b". The bare token
    // "my" appears in neither list, and "oxyC=1" becomes a plain parameter.
    URLInfo info = new URLInfo(new URL("http://h/p?my&myk=a=b&oxyC=1"), "my");
    assertEquals(Map.of("k", "a=b"), info.getCustomQueryParameters());
    assertEquals("http://h/p?oxyC=1", info.getURL(true, false, true).toString());

    URLInfo plain = new URLInfo(new URL("http://h/p?x=1"));
    // A URL without custom parameters yields null, not an empty map.
    assertNull(plain.getCustomQueryParameters());
    plain.addCustomQueryParam("n", "\u0103");
    // The added value is percent-encoded from its UTF-8 bytes and gets the default prefix.
    assertEquals("http://h/p?x=1&oxyn=%C4%83", plain.getURL(true, true, true).toString());
    assertEquals(1, plain.getCustomQueryParametersList().size());
  }
}
