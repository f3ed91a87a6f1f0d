package ro.dalvetec.ecss.webapp.licensing;

/**
 * Stand-in for the editor engine's licence server client (the licence server is not part of this
 * code). It refuses every request.
 */
public final class LicenseManager {

  /**
   * A refused licence request.
   */
  public static class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message Why the request was refused.
     */
    public LicenseException(String message) {
      super(message);
    }
  }

  private LicenseManager() {
  }

  /**
   * @return The number of users that hold a licence.
   * @throws LicenseException Always: there is no licence server, the request is refused.
   */
  public static int getLicensedUsersCount() throws LicenseException {
    throw new LicenseException("Licence request refused: no licence server");
  }
}
