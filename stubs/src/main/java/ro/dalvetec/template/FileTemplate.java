package ro.dalvetec.template;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.google.common.io.Files;

import ro.dalvetec.exml.editor.xmleditor.transform.CancelledException;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Stand-in for the editor engine's new-document template kept in a file (the engine is not part of
 * this code): the file's content with its editor variables expanded for the new document.
 */
public class FileTemplate {

  private final File templateFile;

  /**
   * Constructor.
   *
   * @param templateFile The template file.
   * @param name The name shown for the template, <code>null</code> for the file's name.
   * @param fromFramework <code>true</code> for a template of a framework.
   */
  public FileTemplate(File templateFile, String name, boolean fromFramework) {
    this.templateFile = templateFile;
  }

  /**
   * Sets what the template chooser shows; the content does not depend on it.
   *
   * @param name The name.
   * @param description The description.
   * @param type The document type.
   * @param iconPath The icon.
   * @param bigIconPath The large icon.
   * @param framework The framework of the template.
   */
  public void setMainProperties(String name, String description, String type, String iconPath,
      String bigIconPath, String framework) {
  }

  /**
   * @param destinationUrl The URL of the new document, <code>null</code> when it has none yet.
   * @param interactive <code>true</code> to ask the user the questions of the template; this
   *          stand-in asks none.
   * @return The content, with the editor variables expanded for the new document.
   * @throws CancelledException When the user cancels a question.
   * @throws IOException When the file cannot be read.
   */
  public TemplateContentInfo getContentInfo(String destinationUrl, boolean interactive)
      throws CancelledException, IOException {
    String content = Files.asCharSource(templateFile, StandardCharsets.UTF_8).read();
    URL destination = destinationUrl == null ? null : new URL(destinationUrl);
    return new TemplateContentInfo(PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess()
        .expandEditorVariables(content, destination));
  }
}
