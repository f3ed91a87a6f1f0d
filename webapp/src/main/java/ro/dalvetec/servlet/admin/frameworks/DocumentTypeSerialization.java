package ro.dalvetec.servlet.admin.frameworks;

/**
 * The JSON form of a framework (document type).
 */
public class DocumentTypeSerialization {

  /**
   * The framework's name.
   */
  private final String name;

  /**
   * @param name The framework's name.
   */
  public DocumentTypeSerialization(String name) {
    this.name = name;
  }

  /**
   * @return The framework's name.
   */
  public String getName() {
    return name;
  }
}
