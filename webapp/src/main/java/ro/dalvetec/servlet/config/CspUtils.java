package ro.dalvetec.servlet.config;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.exml.plugin.workspace.security.CspDirective;

/**
 * Utils for dealing with Content Security Policy headers
 */
public class CspUtils {
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(CspUtils.class);

  private CspUtils() {
    // Not used
  }

  /**
   * Build the CSP string from the Map.
   *
   * @param cspDirectives The directives
   * @return The CSP header as a String
   */
  public static String buildCspString(Map<CspDirective, List<String>> cspDirectives) {
    return cspDirectives
        .entrySet()
        .stream()
        .map((Map.Entry<CspDirective, List<String>> entry) -> getDirectiveName(entry.getKey()) + " " + String.join(" ", entry.getValue()))
        .collect(Collectors.joining("; ")) + ";";
  }

  /**
   * @param directive The directive
   * @return The directive name as used in the CSP header
   */
  public static String getDirectiveName(CspDirective directive) {
    return directive.toString().toLowerCase().replace('_', '-');
  }

  /**
   * @param directive The directive
   * @return The option name as used in the preferences and in the CSP customization panel
   */
  public static String getDirectiveOptionName(CspDirective directive) {
    return "csp." + directive.toString().toLowerCase().replace('_', '.');
  }

  /**
   * Combine all the CSP configurations by adding the directives that exist in each CSP configuration.<br/>
   * Example:<br/>
   * Input: <br/>
   *   1. <br/>
   *     directive 1 {value 1} <br/>
   *     directive 2 {value 2, value 3} <br/>
   *   2. <br/>
   *     directive 1 {value 4} <br/>
   *     directive 3 {value 5} <br/>
   * Output: <br/>
   *   directive 1 {value 1, value 4} <br/>
   *   directive 2 {value 2, value 3} <br/>
   *   directive 3 {value 5} <br/>
   * @param cspConfigurations The CSP configurations that will be merged into one.
   * @return The resulting merged CSP.
   */
  public static Map<CspDirective, List<String>> mergeCspConfigurations(List<Map<CspDirective, List<String>>> cspConfigurations) {
    Map<CspDirective, List<String>> mergedCsp = new EnumMap<>(CspDirective.class);

    for (Map<CspDirective, List<String>> cspConfig : cspConfigurations) {
      for (Map.Entry<CspDirective, List<String>> entry : cspConfig.entrySet()) {
        CspDirective directive = entry.getKey();
        List<String> values = entry.getValue();

        boolean shouldSkip = shouldSkipCspConfig(directive, values);
        
        if (shouldSkip) {
          continue;// Skip this invalid entry
        }

        // Filter out null values before adding them
        values = values.stream().filter(Objects::nonNull).collect(Collectors.toList());

        mergedCsp
            .computeIfAbsent(directive, k -> new ArrayList<>())
            .addAll(values);
        
        // We must have unique values for a directive
        List<String> mergedList = new ArrayList<>(new HashSet<>(mergedCsp.get(directive)));
        mergedCsp.put(directive, mergedList);
      }
    }

    return mergedCsp;
  }

  private static boolean shouldSkipCspConfig(CspDirective directive, List<String> values) {
    if (directive == null) {
      // Skip this invalid entry
      log.warn("Found a CSP with a null directive. It will be ignored.");
      return true;
    }
    if (values == null) {
      // Skip this invalid entry
      log.warn("Found a CSP directive with a null list as a value. It will be ignored.");
      return true;
    }
    return false;
  }
}
