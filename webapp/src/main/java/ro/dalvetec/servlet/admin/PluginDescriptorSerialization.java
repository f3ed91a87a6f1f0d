package ro.dalvetec.servlet.admin;

/**
 * The JSON form of a plugin's descriptor.
 */
public class PluginDescriptorSerialization {

  /**
   * The plugin's name.
   */
  private final String name;

  /**
   * @param name The plugin's name.
   */
  public PluginDescriptorSerialization(String name) {
    this.name = name;
  }

  /**
   * @return The plugin's name.
   */
  public String getName() {
    return name;
  }
}
