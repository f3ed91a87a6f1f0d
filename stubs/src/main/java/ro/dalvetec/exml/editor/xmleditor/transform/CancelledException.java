package ro.dalvetec.exml.editor.xmleditor.transform;

/**
 * Stand-in for the editor engine's failure of a task that the user cancelled (the engine is not part
 * of this code).
 */
public class CancelledException extends Exception {

  private static final long serialVersionUID = 1L;
}
