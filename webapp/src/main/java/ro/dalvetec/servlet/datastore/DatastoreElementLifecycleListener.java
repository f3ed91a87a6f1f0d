package ro.dalvetec.servlet.datastore;

/**
 * Notified about the life of the values of a {@link Datastore}.
 *
 * @param <T> Type of stored values.
 */
public interface DatastoreElementLifecycleListener<T> {

  /**
   * The value was moved out of memory (for example to disk).
   *
   * @param key The key.
   * @param value The value.
   */
  default void elementRemovedFromMemory(String key, T value) {
  }

  /**
   * @param key The key.
   * @param value The value.
   * @return <code>true</code> to keep the value in memory rather than move it out (for example to
   * disk).
   */
  default boolean keepInMemory(String key, T value) {
    return false;
  }

  /**
   * The value was brought back into memory.
   *
   * @param key The key.
   * @param value The value.
   */
  default void elementLoadedIntoMemory(String key, T value) {
  }

  /**
   * The value was disposed and is gone from the store.
   *
   * @param key The key.
   * @param value The value.
   */
  default void elementDisposed(String key, T value) {
  }
}
