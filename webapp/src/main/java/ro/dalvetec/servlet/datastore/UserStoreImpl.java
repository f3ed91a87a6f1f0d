package ro.dalvetec.servlet.datastore;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Default store implementation.
 * 
 * Does not deal with long lived objects as these are not expected 
 *
 * @param <V> Stored values type.
 */
public class UserStoreImpl<V> extends UserStore<V>{
  /**
   * Values store.
   */
  private final ConcurrentHashMap<String, V> users = new ConcurrentHashMap<>();

  @Override
  public V putIfAbsent(String key, V value) {
    V oldValue = users.putIfAbsent(key, value);
    // Returns the value now held for the key: the earlier one if present, otherwise the one just
    // stored. ConcurrentHashMap rejects null keys and values.
    return oldValue != null ? oldValue : value;
  }

  @Override
  public V get(String key) {
    return users.get(key);
  }
  
  @Override
  public void removeAll() {
    users.clear();
  }
  
  @Override
  public V put(String key, V value) {
    return users.put(key, value);
  }
}
