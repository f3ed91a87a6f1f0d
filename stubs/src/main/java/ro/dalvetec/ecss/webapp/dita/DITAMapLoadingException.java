package ro.dalvetec.ecss.webapp.dita;

/**
 * Stand-in for the editor engine's failure to load a DITA map (the engine is not part of this code).
 */
public class DITAMapLoadingException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message What failed.
   * @param cause Why.
   */
  public DITAMapLoadingException(String message, Throwable cause) {
    super(message, cause);
  }
}
