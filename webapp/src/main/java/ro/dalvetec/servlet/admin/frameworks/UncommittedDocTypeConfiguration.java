package ro.dalvetec.servlet.admin.frameworks;

import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.ecss.extensions.api.webapp.WebappAuthorDocumentFactory;
import ro.dalvetec.servlet.admin.UncommittedPluginsConfiguration;
import ro.dalvetec.util.editorvars.EditorVariables;

/**
 * The frameworks (document types) that are in the frameworks folder but were not loaded at start:
 * they take effect at the next start.
 */
public class UncommittedDocTypeConfiguration {

  /**
   * @return The frameworks in the frameworks folder that are not loaded, by name.
   */
  public List<DocumentTypeSerialization> getFrameworkDescriptors() {
    List<DocumentTypeSerialization> descriptors = new ArrayList<>();
    for (String name : UncommittedPluginsConfiguration.getNotLoaded(EditorVariables.getFrameworksDir(),
        WebappAuthorDocumentFactory.getLoadedFrameworks())) {
      descriptors.add(new DocumentTypeSerialization(name));
    }
    return descriptors;
  }
}
