package ro.dalvetec.servlet.admin.frameworks;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.dalvetec.ecss.extensions.api.webapp.WebappAuthorDocumentFactory;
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
    File[] folders = EditorVariables.getFrameworksDir() == null ? null
        : EditorVariables.getFrameworksDir().listFiles(File::isDirectory);
    List<DocumentTypeSerialization> descriptors = new ArrayList<>();
    if (folders != null) {
      Arrays.sort(folders);
      for (File folder : folders) {
        if (!WebappAuthorDocumentFactory.getLoadedFrameworks().contains(folder)) {
          descriptors.add(new DocumentTypeSerialization(folder.getName()));
        }
      }
    }
    return descriptors;
  }
}
