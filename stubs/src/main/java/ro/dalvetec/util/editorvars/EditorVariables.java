package ro.dalvetec.util.editorvars;

import java.io.File;

/**
 * Stand-in for the editor engine's editor variables (the engine is not part of this code): the
 * frameworks folder, which the application sets at its start.
 */
public class EditorVariables {

  private static volatile File frameworksDir;

  private EditorVariables() {
  }

  /**
   * @param dir The frameworks folder.
   */
  public static void setFrameworksDir(File dir) {
    frameworksDir = dir;
  }

  /**
   * @return The frameworks folder.
   */
  public static File getFrameworksDir() {
    return frameworksDir;
  }

  /**
   * @return Every frameworks folder; here only the one of {@link #getFrameworksDir()}.
   */
  public static File[] getAllFrameworksDirs() {
    return frameworksDir == null ? null : new File[] {frameworksDir};
  }
}
