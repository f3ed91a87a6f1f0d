package ro.dalvetec.ecss.extensions.api;

/**
 * Stand-in for the editor engine's kinds of reference to an external object (the engine is not part
 * of this code).
 */
public enum ReferenceType {
  /**
   * An image.
   */
  IMAGE_REFERENCE,
  /**
   * A web page.
   */
  WEB_REFERENCE,
  /**
   * An XML resource.
   */
  XML_REFERENCE
}
