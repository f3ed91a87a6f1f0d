package ro.dalvetec.ecss.extensions.api.webapp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the editor engine's node index (the engine is not part of this code): gives nodes
 * stable ids, which the client uses to name positions.
 *
 * @param <T> The type of the indexed objects.
 */
public class AuthorIdIndex<T> implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Map<Long, T> objects = new HashMap<>();
  private final Map<T, Long> ids = new IdentityHashMap<>();
  private long nextId = 1;

  /**
   * Gives an object the next id.
   *
   * @param object The object.
   */
  synchronized void add(T object) {
    objects.put(nextId, object);
    ids.put(object, nextId);
    nextId++;
  }

  /**
   * @param id An id.
   * @return The object with that id, <code>null</code> when there is none.
   */
  public synchronized T getObjectById(long id) {
    return objects.get(id);
  }

  /**
   * @param object An object.
   * @return Its id, <code>null</code> when it has none.
   */
  public synchronized Long getIdIfExists(T object) {
    return ids.get(object);
  }
}
