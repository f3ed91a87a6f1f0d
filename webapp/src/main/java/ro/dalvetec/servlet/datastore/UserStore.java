package ro.dalvetec.servlet.datastore;

/**
 * Stores content specific to a user. 
 * 
 * @param <V> Stored values type.
 */
public abstract class UserStore<V> {
  /**
   * Add a value if no value is stored for the key.
   * 
   * @param key Storage key.
   * @param value Value to store.
   * @return The value stored for the key.
   */
  public abstract V putIfAbsent(String key, V value);

  /**
   * Add a value. 
   * 
   * The old one is replaced.
   * 
   * @param key Storage key.
   * @param value Value to store.
   * @return The previously stored value.
   */
  public abstract V put(String key, V value);
  
  /**
   * Get a stored value.
   * @param key Storage key.
   * 
   * @return The stored value.
   */
  public abstract V get(String key);
  
  /**
   * Remove all the stored values.
   */
  public abstract void removeAll();
}
