/*
 * Returns Shiro's default hash format for a token and falls back to PlainHashFormat when none is
 * known, so unrecognized stored strings parse as plaintext passwords.
 */
package ro.dalvetec.adminauth.userpassword;

import org.apache.shiro.crypto.hash.format.DefaultHashFormatFactory;
import org.apache.shiro.crypto.hash.format.HashFormat;

public class PlainHashFormatFactory extends DefaultHashFormatFactory {

  public PlainHashFormatFactory() {
    super();
  }

  @Override
  public HashFormat getInstance(String token) {
    HashFormat instance = super.getInstance(token);
    if(instance == null) {
      return new PlainHashFormat();
    }
    return instance;
  }
}
