package ro.dalvetec.diff.api;

import ro.dalvetec.ecss.webapp.licensing.LicenseManager;
import ro.dalvetec.ecss.webapp.licensing.LicenseManager.LicenseException;

/**
 * Stand-in for the editor engine's licence check of the Diff feature (the engine and the licence
 * server are not part of this code): the mode comes from the licence server stand-in, which refuses.
 */
public class DiffLicenseCheckerAndRegister {

  /**
   * The licensing modes of the Diff feature.
   */
  public enum LicenseMode {
    /**
     * The licence server grants licences.
     */
    LICENSED,
    /**
     * The licence server refused.
     */
    NOT_LICENSED
  }

  private DiffLicenseCheckerAndRegister() {
  }

  /**
   * @return The licensing mode, as the licence server answers.
   */
  public static LicenseMode getLicenseMode() {
    try {
      LicenseManager.getLicensedUsersCount();
      return LicenseMode.LICENSED;
    } catch (LicenseException e) {
      return LicenseMode.NOT_LICENSED;
    }
  }
}
