package ro.dalvetec.exml.workspace.api.util;

import java.net.URL;

import ro.dalvetec.util.editorvars.EditorVariables;

/**
 * Stand-in for the editor engine's utilities of the plugin workspace (the engine is not part of
 * this code): the expansion of editor variables, here <code>${frameworksDir}</code>.
 */
public class UtilAccess {

  /**
   * @param pattern A text with editor variables.
   * @param currentEditedURL The URL of the edited document, unused here.
   * @return The text, with <code>${frameworksDir}</code> replaced by the frameworks folder.
   */
  public String expandEditorVariables(String pattern, URL currentEditedURL) {
    return pattern.replace("${frameworksDir}", EditorVariables.getFrameworksDir().getAbsolutePath());
  }
}
