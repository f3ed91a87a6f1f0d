package ro.dalvetec.ecss.extensions.api.webapp.access;

/**
 * Stand-in for the editor engine's listener of document editing sessions (the engine is not part
 * of this code).
 */
public interface WebappEditingSessionLifecycleListener {

  /**
   * @param docId The id of the document whose editing session started.
   */
  void editingSessionStarted(String docId);

  /**
   * @param docId The id of the document whose editing session closed.
   */
  void editingSessionClosed(String docId);
}
