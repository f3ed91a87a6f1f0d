/*
 * Shiro properties realm for the users file. It adds a process-wide default file location, a check
 * for whether any account has the admin role, and public access to the resource path. User
 * definition lines are split on their last " = ", so a key containing that separator still maps
 * correctly.
 */
package ro.dalvetec.adminauth.userpassword;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.realm.text.PropertiesRealm;

public class UserPasswordAdminRealm extends PropertiesRealm {

  /**
   * Static and read only in the constructor, so it must be set before the realm is created to take
   * effect.
   */
  private static String defaultUsersFileLocation = null;
  
  public static void setDefaultUserFileLocation(String usersFileLocation) {
    defaultUsersFileLocation = usersFileLocation;
  }
  
  public UserPasswordAdminRealm() {
    if (defaultUsersFileLocation != null) {
      setResourcePath(defaultUsersFileLocation);
    }
  }

  @Override
  protected void processUserDefinitions() throws ParseException {
    final String userDefinitions = getUserDefinitions();
    if (userDefinitions == null) {
      return;
    }

    // Split each line just on the last occurrence of the key/value separator.

    Map<String, String> userDefs = new HashMap<>();
    Set<String> lines = toLines(userDefinitions);
    for (String line : lines) {
      final String keyValueSeparator = " = ";
      // For "user.a = b = pw, admin" this gives key "user.a = b" and value "pw, admin".
      int separatorIndex = line.lastIndexOf(keyValueSeparator);
      String key = line.substring(0, separatorIndex);
      String value = line.substring(separatorIndex + keyValueSeparator.length());
      userDefs.put(key, value);
    }

    processUserDefinitions(userDefs);
  }


  public boolean areAdminUsersConfigured() {
    boolean configured = false;
    // The scan stops at the first account with the admin role; an empty users map gives false.
    Set<String> keys = users.keySet();
    if(keys.size() > 0) {
      Iterator<String> it = keys.iterator();
      while (!configured && it.hasNext()) {
        String key = it.next();
        SimpleAccount account = users.get(key);
        if(hasRole(account.getPrincipals(), "admin")) {
          configured = true;
        }
      }
    }
    return configured;
  }


  public String getResourcePath() {
    return resourcePath;
  }
}
