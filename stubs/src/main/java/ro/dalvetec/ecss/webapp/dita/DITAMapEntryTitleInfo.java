package ro.dalvetec.ecss.webapp.dita;

/**
 * Stand-in for the editor engine's title of a DITA map entry (the engine is not part of this code).
 */
public class DITAMapEntryTitleInfo {

  private final String title;
  private final boolean isFinal;

  /**
   * @param title The title.
   * @param isFinal <code>false</code> when the title may change once the target is read.
   */
  public DITAMapEntryTitleInfo(String title, boolean isFinal) {
    this.title = title;
    this.isFinal = isFinal;
  }

  /**
   * @return The title.
   */
  public String getTitle() {
    return title;
  }

  /**
   * @return <code>false</code> when the title may change once the target is read.
   */
  public boolean isFinal() {
    return isFinal;
  }
}
