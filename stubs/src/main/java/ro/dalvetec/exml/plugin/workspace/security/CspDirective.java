package ro.dalvetec.exml.plugin.workspace.security;

/**
 * Stand-in for the editor engine's Content-Security-Policy directives (the engine is not part of
 * this code). The name of a constant, lower-cased with '_' turned into '-', is the directive's name
 * in the header.
 */
public enum CspDirective {
  /** default-src */
  DEFAULT_SRC,
  /** style-src */
  STYLE_SRC,
  /** script-src */
  SCRIPT_SRC,
  /** font-src */
  FONT_SRC,
  /** img-src */
  IMG_SRC,
  /** frame-src */
  FRAME_SRC,
  /** sandbox */
  SANDBOX,
  /** connect-src */
  CONNECT_SRC
}
