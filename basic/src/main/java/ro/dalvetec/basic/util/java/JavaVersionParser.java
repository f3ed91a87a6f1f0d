package ro.dalvetec.basic.util.java;

import ro.dalvetec.basic.util.NumberParserUtil;

/**
 * Parses a Java version string into its numbers: feature, interim, update and patch.
 */
class JavaVersionParser {

  private JavaVersionParser() {
  }

  /**
   * Parses a version such as "17.0.15", "9", "21-ea" or the legacy "1.8.0_202", where the "1." prefix
   * is dropped so that "1.8.0_202" gives {8, 0, 202}. What follows a '-' or '+' is ignored.
   *
   * @param version The version string.
   * @return The version numbers, at least one.
   * @throws ro.dalvetec.basic.util.NumberFormatException When the string holds no valid version.
   */
  static int[] parse(String version) throws ro.dalvetec.basic.util.NumberFormatException {
    if (version == null) {
      throw new ro.dalvetec.basic.util.NumberFormatException("No Java version");
    }
    String numbers = version.split("[-+]", 2)[0];
    String[] tokens = numbers.split("[._]", -1);
    int from = tokens.length > 1 && "1".equals(tokens[0]) ? 1 : 0;
    int[] parsed = new int[tokens.length - from];
    for (int i = from; i < tokens.length; i++) {
      parsed[i - from] = NumberParserUtil.parseInt(tokens[i]);
    }
    return parsed;
  }
}
