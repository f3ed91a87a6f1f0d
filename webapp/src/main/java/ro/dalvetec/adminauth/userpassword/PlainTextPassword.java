/*
 * Wraps a stored plaintext password so it can pass through Shiro's Hash-based APIs. Only
 * getPassword returns data, and PlainAndHashedPasswordService reads it to compare strings.
 */
package ro.dalvetec.adminauth.userpassword;

import org.apache.shiro.crypto.hash.Hash;
import org.apache.shiro.lang.util.ByteSource;

/**
 * A stored password kept in plain text, wrapped as a hash.
 * 
 */
public class PlainTextPassword implements Hash {

  private String password;

  public PlainTextPassword(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }

  @Override
  public byte[] getBytes() {
    return null;
  }

  @Override
  public String toHex() {
    return null;
  }

  @Override
  public String toBase64() {
    return null;
  }

  /**
   * Always false, whatever the wrapped string holds, so the value is never reported as empty.
   */
  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public String getAlgorithmName() {
    return null;
  }

  @Override
  public ByteSource getSalt() {
    return null;
  }

  @Override
  public int getIterations() {
    return 0;
  }
  
  /**
   * Always false. Matching for this type happens in PlainAndHashedPasswordService, which checks
   * for it before calling Shiro's default matching.
   */
  @Override
	public boolean matchesPassword(ByteSource plaintextBytes) {
		return false;
	}
}
