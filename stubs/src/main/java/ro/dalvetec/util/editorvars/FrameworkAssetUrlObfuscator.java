package ro.dalvetec.util.editorvars;

import java.io.File;

/**
 * Stand-in for the editor engine's framework asset references (the engine is not part of this
 * code): a reference is '@' followed by the asset's path in the frameworks folder, and it stands for
 * that file's URL. Nothing is hidden in this stand-in.
 */
public class FrameworkAssetUrlObfuscator {

  private FrameworkAssetUrlObfuscator() {
  }

  /**
   * @param reference '@' and a path in the frameworks folder.
   * @return The file URL of the asset.
   */
  public static String deobfuscateSafe(String reference) {
    String path = reference.startsWith("@") ? reference.substring(1) : reference;
    return new File(EditorVariables.getFrameworksDir(), path).toURI().toString();
  }
}
