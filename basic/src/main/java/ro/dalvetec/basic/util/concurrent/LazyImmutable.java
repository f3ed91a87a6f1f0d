package ro.dalvetec.basic.util.concurrent;

/**
 * A value computed once, on its first use, and kept.
 *
 * @param <T> The value type.
 */
public abstract class LazyImmutable<T> {

  private volatile boolean initialized;

  private T value;

  /**
   * @return The value, computed by {@link #init()} on the first call.
   */
  public T get() {
    if (!initialized) {
      synchronized (this) {
        if (!initialized) {
          value = init();
          initialized = true;
        }
      }
    }
    return value;
  }

  /**
   * @return The value to keep.
   */
  protected abstract T init();
}
