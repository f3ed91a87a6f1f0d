package ro.dalvetec.servlet.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypting and decrypting streams (AES-GCM) with a key that lives as long as this instance: what one
 * instance encrypts only the same instance decrypts.
 */
public class CryptoStreams {

  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;

  private final SecureRandom random = new SecureRandom();
  private final SecretKey key;

  /**
   * Constructor; makes a new random key.
   */
  public CryptoStreams() {
    try {
      KeyGenerator generator = KeyGenerator.getInstance("AES");
      generator.init(256, random);
      key = generator.generateKey();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @param out Where the encrypted bytes go.
   * @return A stream that encrypts what is written to it; closing it writes the last block and
   * closes <code>out</code>.
   * @throws IOException When the stream cannot be set up.
   */
  public OutputStream encrypt(OutputStream out) throws IOException {
    byte[] iv = new byte[IV_LENGTH];
    random.nextBytes(iv);
    out.write(iv);
    return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, iv));
  }

  /**
   * @param in Bytes written by {@link #encrypt(OutputStream)} of this instance.
   * @return A stream of the decrypted bytes; altered bytes give an {@link IOException}.
   * @throws IOException When the stream cannot be set up.
   */
  public InputStream decrypt(InputStream in) throws IOException {
    byte[] iv = new byte[IV_LENGTH];
    new DataInputStream(in).readFully(iv);
    return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv));
  }

  private Cipher cipher(int mode, byte[] iv) throws IOException {
    try {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
      return cipher;
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }
}
