/*
 * Turns an object into a Base64 string of JSON written through the CryptoStreams encrypting
 * stream, and reverses this by Base64-decoding, decrypting and reading the JSON into a requested
 * class; IO failures in either direction become IllegalArgumentException.
 */
package ro.dalvetec.servlet.validation.quickfix;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.servlet.crypto.CryptoStreams;

public class EncryptedSerializer {
  

  private final static Logger log = LoggerFactory.getLogger(EncryptedSerializer.class);
  
  private static CryptoStreams cryptoStreams = new CryptoStreams();
  

  public String serializeEncrypted(Object toSerialize) {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    // Try-with-resources closes the encrypting stream before the buffer is read below, so any
    // bytes it writes on close are included.
    try (
        OutputStream encrypted = cryptoStreams.encrypt(outputStream)) {
      new ObjectMapper().writeValue(encrypted, toSerialize);

    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }

    return Base64.getEncoder().encodeToString(outputStream.toByteArray());
  }

  public <T> T deserializeEncrypted(String representation, Class<T> toDeserialize) {
    T deserialized = null;

    try {
      // Malformed Base64 makes the decoder throw IllegalArgumentException itself, which bypasses
      // the IOException handler and is not logged.
      byte[] decodedRepr = Base64.getDecoder().decode(representation);

      InputStream decrypted = cryptoStreams.decrypt(new ByteArrayInputStream(decodedRepr));

      deserialized = new ObjectMapper().readValue(decrypted, toDeserialize);

    } catch (IOException e) {
      log.warn("Error decoding representation {}", representation, e);
      throw new IllegalArgumentException(e);
    }

    return deserialized;
  }

}
