/*
 * Checks a submitted password against a stored one. PlainTextPassword values are compared as
 * strings, and every other Hash goes to Shiro's default matching.
 */
package ro.dalvetec.adminauth.userpassword;

import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.crypto.hash.Hash;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlainAndHashedPasswordService extends DefaultPasswordService {

  private static final Logger log = LoggerFactory.getLogger(PlainAndHashedPasswordService.class);

  @Override
  public boolean passwordsMatch(final Object plaintext, final Hash saved) {
    boolean passwordsMatch = false;

    if(saved instanceof PlainTextPassword) {
      // Any failure is only logged and leaves the result false, for example a submitted credential
      // that is not a char array and so fails the cast.
      try {
        PlainTextPassword plainPass = (PlainTextPassword)saved;
        passwordsMatch = plainPass.getPassword().equals(new String((char[])plaintext));
      } catch (Throwable e) {
        log.warn("Error while matching password for admin page.", e);
      }
    } else {
      passwordsMatch = super.passwordsMatch(plaintext, saved);
    }
    return passwordsMatch;
  }
}
