package ro.dalvetec.template;

/**
 * Stand-in for the editor engine's content of a new-document template (the engine is not part of this
 * code).
 */
public class TemplateContentInfo {

  private final String content;

  /**
   * @param content The content, its editor variables expanded.
   */
  public TemplateContentInfo(String content) {
    this.content = content;
  }

  /**
   * @return The content, its editor variables expanded.
   */
  public String getContent() {
    return content;
  }
}
