package ro.dalvetec.adminauth.userpassword;

import org.apache.shiro.crypto.hash.Hash;
import org.apache.shiro.crypto.hash.format.ParsableHashFormat;

/**
 * Parses a stored password that is not in a known hash format as a plaintext password.
 * 
 */
public class PlainHashFormat implements ParsableHashFormat {

  public PlainHashFormat() {
  }

  @Override
  public String format(Hash hash) {
    // Only parsing is supported; this format never produces a stored string.
    return null;
  }

  @Override
  public Hash parse(String formatted) {
    // Any input, including one in no recognised format, becomes a plaintext password.
    return new PlainTextPassword(formatted);
  }
}
