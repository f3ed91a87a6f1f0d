package ro.dalvetec.exml.options;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Stand-in for the editor engine's global options store (the engine is not part of this code): one
 * value per key, kept in a plain properties file ({@value #FILE_NAME} in the data folder), so that
 * the settings survive a restart and can be written before a start. Keys without a value fall back to
 * the defaults. A string array is kept as one value whose items are separated by line breaks
 * (written {@code \n} in the file).
 */
public class Options {

  /**
   * The name of the options file in the data folder.
   */
  public static final String FILE_NAME = "options.properties";

  /**
   * The only instance.
   */
  private static final Options INSTANCE = new Options();

  /**
   * The default values, per key.
   */
  private final Properties defaults = new Properties();

  /**
   * The stored values, per key; they fall back to the defaults.
   */
  private volatile Properties values = new Properties(defaults);

  /**
   * The options file, <code>null</code> before {@link #setOptionsFile(File)}.
   */
  private volatile File file;

  /**
   * @return The global options.
   */
  public static Options getInstance() {
    return INSTANCE;
  }

  /**
   * Keeps the options in the given file: the values stored there replace the current ones.
   *
   * @param file The options file; it need not exist yet.
   *
   * @throws IOException When the file exists but cannot be read.
   */
  public void setOptionsFile(File file) throws IOException {
    Properties loaded = new Properties(defaults);
    if (file.isFile()) {
      try (InputStream in = Files.newInputStream(file.toPath())) {
        loaded.load(in);
      }
    }
    values = loaded;
    this.file = file;
  }

  /**
   * Stores an option's items and writes the options file.
   *
   * @param key The option key.
   * @param items The items.
   */
  public synchronized void setStringArrayProperty(String key, String[] items) {
    values.setProperty(key, String.join("\n", items));
    save();
  }

  /**
   * Stores an option's value and writes the options file.
   *
   * @param key The option key.
   * @param value The value.
   */
  public synchronized void setStringProperty(String key, String value) {
    values.setProperty(key, value);
    save();
  }

  /**
   * Stores an option's value and writes the options file.
   *
   * @param key The option key.
   * @param value The value.
   */
  public void setBooleanProperty(String key, boolean value) {
    setStringProperty(key, String.valueOf(value));
  }

  /**
   * Stores an option's value and writes the options file.
   *
   * @param key The option key.
   * @param value The value.
   */
  public void setIntegerProperty(String key, int value) {
    setStringProperty(key, String.valueOf(value));
  }

  /**
   * Stores a password option and writes the options file. The engine's encryption of passwords is
   * not here: the value is kept as given.
   *
   * @param key The option key.
   * @param password The password.
   */
  public void setPasswordProperty(String key, String password) {
    setStringProperty(key, password);
  }

  /**
   * Gives an option a default value, or none.
   *
   * @param key The option key.
   * @param value The default value, <code>null</code> for none.
   */
  public synchronized void setDefaultStringProperty(String key, String value) {
    if (value == null) {
      defaults.remove(key);
    } else {
      defaults.setProperty(key, value);
    }
  }

  /**
   * Removes an option's value and writes the options file.
   *
   * @param key The option key.
   */
  public synchronized void remove(String key) {
    values.remove(key);
    save();
  }

  /**
   * Writes the stored values to the options file, if there is one.
   */
  private void save() {
    if (file != null) {
      try (OutputStream out = Files.newOutputStream(file.toPath())) {
        values.store(out, null);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  /**
   * @param key The option key.
   *
   * @return <code>true</code> when the option's value is "true" (any letter case), else
   *         <code>false</code>, also when it has no value.
   */
  public boolean getBooleanProperty(String key) {
    return Boolean.parseBoolean(values.getProperty(key));
  }

  /**
   * @param key The option key.
   *
   * @return The option's value, <code>null</code> when it has none.
   */
  public String getStringProperty(String key) {
    return values.getProperty(key);
  }

  /**
   * @param key The option key.
   *
   * @return The option's default value, <code>null</code> when it has none.
   */
  public String getDefaultStringProperty(String key) {
    return defaults.getProperty(key);
  }

  /**
   * @param key The option key.
   *
   * @return The option's value as a number, <code>null</code> when it has no value.
   */
  public Integer getIntegerProperty(String key) {
    String value = values.getProperty(key);
    return value == null ? null : Integer.valueOf(value.trim());
  }

  /**
   * @param key The option key.
   *
   * @return The password, <code>null</code> when it has none.
   */
  public String getPasswordProperty(String key) {
    return values.getProperty(key);
  }

  /**
   * @param key The option key.
   *
   * @return The option's items, an empty array for an empty value, <code>null</code> when it has no
   *         value.
   */
  public String[] getStringArrayProperty(String key) {
    String value = values.getProperty(key);
    if (value == null) {
      return null;
    }
    return value.isEmpty() ? new String[0] : value.split("\n");
  }
}
