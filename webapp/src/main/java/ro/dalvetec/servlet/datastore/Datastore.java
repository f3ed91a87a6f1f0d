package ro.dalvetec.servlet.datastore;

import java.time.Instant;

/**
 * Keeps values under keys. A value is locked for the thread that acquires it until that thread
 * releases it.
 *
 * @param <T> Type of stored values.
 */
public interface Datastore<T> {

  /**
   * Stores a value.
   *
   * @param key The key.
   * @param value The value.
   */
  void init(String key, T value);

  /**
   * Locks the value for the calling thread; each acquire that returns a value must be paired with a
   * {@link #release(String)}.
   *
   * @param key The key.
   * @return The value, <code>null</code> when the key is unknown or its value is gone.
   */
  T acquire(String key);

  /**
   * Releases one acquire of the calling thread.
   *
   * @param key The key.
   * @return <code>true</code> when the calling thread holds the value no more.
   */
  boolean release(String key);

  /**
   * Releases all the acquires of the calling thread.
   *
   * @param key The key.
   */
  void releaseForced(String key);

  /**
   * @param listener Notified when values leave memory, come back or are disposed.
   */
  void addElementRemovalListener(DatastoreElementLifecycleListener<T> listener);

  /**
   * Disposes a value.
   *
   * @param key The key.
   */
  void remove(String key);

  /**
   * Removes all values.
   */
  void removeAll();

  /**
   * Releases the store.
   */
  void dispose();

  /**
   * Sets a deadline after which the value is removed, when the store keeps deadlines.
   *
   * @param key The key.
   * @param deadline The deadline.
   */
  void updateExpiration(String key, Instant deadline);
}
