package ro.dalvetec.exml.workspace.api.util;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.google.common.io.Files;

import ro.dalvetec.util.editorvars.EditorVariables;

/**
 * Stand-in for the editor engine's utilities of the plugin workspace (the engine is not part of
 * this code): the expansion of editor variables, here <code>${frameworksDir}</code> and
 * <code>${cfn}</code>.
 */
public class UtilAccess {

  /**
   * @param pattern A text with editor variables.
   * @param currentEditedURL The URL of the edited document, <code>null</code> for none.
   * @return The text, with <code>${frameworksDir}</code> replaced by the frameworks folder and, given
   *         a URL, <code>${cfn}</code> by the name of its file without the extension.
   */
  public String expandEditorVariables(String pattern, URL currentEditedURL) {
    String expanded = pattern.replace("${frameworksDir}", EditorVariables.getFrameworksDir().getAbsolutePath());
    if (currentEditedURL != null) {
      expanded = expanded.replace("${cfn}",
          Files.getNameWithoutExtension(URLDecoder.decode(currentEditedURL.getPath(), StandardCharsets.UTF_8)));
    }
    return expanded;
  }
}
