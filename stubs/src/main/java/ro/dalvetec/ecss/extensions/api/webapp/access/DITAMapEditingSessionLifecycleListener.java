package ro.dalvetec.ecss.extensions.api.webapp.access;

/**
 * Stand-in for the editor engine's listener of DITA map editing sessions (the engine is not part
 * of this code).
 */
public interface DITAMapEditingSessionLifecycleListener {

  /**
   * @param docId The id of the document whose DITA map editing session started.
   */
  void ditaMapEditingSessionStarted(String docId);

  /**
   * @param docId The id of the document whose DITA map editing session closed.
   */
  void ditaMapEditingSessionClosed(String docId);
}
