package ro.dalvetec.annotations.obfuscate;

/**
 * The visibility from which names are kept by the obfuscator.
 */
public enum SkipLevel {
  /**
   * No level given: the obfuscator decides.
   */
  NOT_SPECIFIED,
  /**
   * Public names are kept.
   */
  PUBLIC
}
