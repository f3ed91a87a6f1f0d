/*
 * Checks how CspUtils merges CSP maps and names directives, using inputs that mix EnumMap and
 * HashMap and include null keys, null lists and null values.
 */
package ro.dalvetec.servlet.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ro.dalvetec.exml.plugin.workspace.security.CspDirective;

/**
 * The rules of the CSP merge and of the header and option names.
 */
class CspUtilsTest {

  @Test
  void mergeIsAPerDirectiveUnionWithoutNulls() {
    Map<CspDirective, List<String>> first = new EnumMap<>(CspDirective.class);
    first.put(CspDirective.IMG_SRC, List.of("'self'", "data:"));
    first.put(CspDirective.SANDBOX, List.of());
    Map<CspDirective, List<String>> second = new HashMap<>();
    second.put(CspDirective.IMG_SRC, Arrays.asList("data:", null, "https://a.example"));
    second.put(CspDirective.SCRIPT_SRC, null);
    second.put(null, List.of("ignored"));

    // For each directive the merge takes the union of the values and drops null values, null keys
    // and directives whose list is null. An empty list is kept, as SANDBOX shows.
    Map<CspDirective, List<String>> merged = CspUtils.mergeCspConfigurations(List.of(first, second));

    assertEquals(Set.of(CspDirective.IMG_SRC, CspDirective.SANDBOX), merged.keySet());
    // "data:" comes from both maps yet is counted once, so IMG_SRC has three values.
    assertEquals(3, merged.get(CspDirective.IMG_SRC).size());
    assertEquals(Set.of("'self'", "data:", "https://a.example"), new HashSet<>(merged.get(CspDirective.IMG_SRC)));
    assertEquals(List.of(), merged.get(CspDirective.SANDBOX));
  }

  @Test
  void headerAndOptionNames() {
    Map<CspDirective, List<String>> csp = new EnumMap<>(CspDirective.class);
    csp.put(CspDirective.DEFAULT_SRC, List.of("'self'"));
    csp.put(CspDirective.FRAME_SRC, List.of("'self'", "https://a.example"));
    // Each directive is written as its name and its values separated by spaces, ending with ";",
    // and directives are joined by a space.
    assertEquals("default-src 'self'; frame-src 'self' https://a.example;", CspUtils.buildCspString(csp));
    // The option name is "csp." plus the directive name in lower case, with dots for underscores.
    assertEquals("csp.script.src", CspUtils.getDirectiveOptionName(CspDirective.SCRIPT_SRC));
  }
}
