package ro.dalvetec.adminauth.ad;

/**
 * Extends the Shiro Active Directory realm.
 */
public class ActiveDirectoryRealm extends
    org.apache.shiro.realm.activedirectory.ActiveDirectoryRealm {

  /**
   * Sets up the principal suffix.
   *
   * @param principalSuffix the principal suffix.
   */
  public void setPrincipalSuffix(String principalSuffix) {
    // This assigns the principalSuffix field inherited from the Shiro parent.
    this.principalSuffix = principalSuffix;
  }
}
