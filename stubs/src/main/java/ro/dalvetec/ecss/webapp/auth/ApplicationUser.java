package ro.dalvetec.ecss.webapp.auth;

/**
 * Stand-in for the editor engine's signed-in application user (the engine is not part of this
 * code).
 */
public class ApplicationUser {

  private final String name;

  /**
   * @param name The user's name.
   */
  public ApplicationUser(String name) {
    this.name = name;
  }

  /**
   * @return The user's name.
   */
  public String getName() {
    return name;
  }
}
