/*
 * Keeps per-session key/value data in process memory: one static Guava cache maps each user
 * session ID to a ConcurrentHashMap of values, so every MemorySessionStore instance shares the
 * same data. Reads and removals look a session's map up without creating it, while writes create
 * an empty map on first use through getSessionValues. Each write method has a variant that first
 * calls refreshSessionCookie, which passes the session ID to the SessionInvalidator, and a
 * WithoutSessionCookieRefresh variant that only touches the map.
 */
package ro.dalvetec.servlet.state;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import ro.dalvetec.ecss.extensions.api.webapp.SessionStore;
import ro.dalvetec.servlet.config.SessionInvalidator;

/**
 * SessionStore instance based on a memory cache.
 * Used when session clustering is not used.
 */
public class MemorySessionStore implements SessionStore {
  
  /**
   * Unexpected exception.
   */
  public static class UnexpectedException extends RuntimeException {

    /**
     * Wraps the ExecutionException the cache reports when creating a session's map fails, so
     * callers get an unchecked error instead.
     */
    public UnexpectedException(String msg, ExecutionException exception) {
      super(msg, exception);
    }
  }


  /**
   * Keys related to a session.
   */
  private static final Cache<String, ConcurrentHashMap<String, Object>> values;

  static {
    // Bounds the cache at 10000 sessions; past that Guava evicts whole sessions with all their
    // values, and concurrencyLevel 10 sizes its internal locking for about ten concurrent writers.
    values = CacheBuilder.newBuilder()
      .concurrencyLevel(10)
      .maximumSize(10000)
      .build();
  }

  /**
   * Session invalidator.
   */
  private final SessionInvalidator sessionInvalidator; 

  /**
   * @param sessionInvalidator Session invalidator.
   */
  public MemorySessionStore(SessionInvalidator sessionInvalidator) {
    this.sessionInvalidator = sessionInvalidator;
  }

  /**
   * @see ro.dalvetec.ecss.extensions.api.webapp.SessionStore#get(java.lang.String, java.lang.String)
   */
  public <T> T get(String userSessionId, String key) {
    T value = null;
    // getIfPresent is used so a read for an unknown session returns null without adding an empty
    // map to the cache.
    ConcurrentHashMap<String, Object> sessionValues = values.getIfPresent(userSessionId);
    if (sessionValues != null) {
      value = (T) sessionValues.get(key);
    }
    return value;
  }
  
  /**
   * @see ro.dalvetec.ecss.extensions.api.webapp.SessionStore#getAndDel(java.lang.String, java.lang.String)
   */
  public <T> T getAndDel(String userSessionId, String key) {
    T value = null;
    ConcurrentHashMap<String, Object> sessionValues = values.getIfPresent(userSessionId);
    if (sessionValues != null) {
      // Removes and returns in one atomic map call, so two concurrent callers never both receive
      // the same value.
      value = (T) sessionValues.remove(key);
    }
    return value;
  }
  
  /**
   * @see ro.dalvetec.ecss.extensions.api.webapp.SessionStore#computeIfAbsent(java.lang.String, java.lang.String, java.util.function.Supplier)
   */
  public <T> T computeIfAbsent(String userSessionId, String key, Supplier<T> remappingFunction) {
    return computeIfAbsentWithoutSessionCookieRefresh(
        userSessionId, 
        key, 
        () -> {
          // Runs inside the supplier, so the session cookie is refreshed only when the key was
          // absent and a new value is actually computed.
          refreshSessionCookie(userSessionId);
          return remappingFunction.get();
        }
    );
  }

  /**
   * @see ro.dalvetec.ecss.extensions.api.webapp.SessionStore#computeIfAbsentWithoutSessionCookieRefresh(java.lang.String, java.lang.String, java.util.function.Supplier)
   */
  public <T> T computeIfAbsentWithoutSessionCookieRefresh(
      String userSessionId, String key, Supplier<T> remappingFunction) {
    
    ConcurrentHashMap<String, Object> sessionValues = getSessionValues(userSessionId, key);
    // ConcurrentHashMap.computeIfAbsent runs the supplier at most once per absent key; if it
    // returns null nothing is stored and null comes back, so a later call runs the supplier again.
    T value = (T) sessionValues.computeIfAbsent(key, (k) -> remappingFunction.get());
    
    if (value != null) {
      return value;
    }
    return null;
  }

  /**
   * @see ro.dalvetec.ecss.extensions.api.webapp.SessionStore#putIfAbsent(java.lang.String, java.lang.String, java.lang.Object)
   */
  public <T> T putIfAbsent(String userSessionId, String key, T value)  {

    ConcurrentHashMap<String, Object> sessionValues = getSessionValues(userSessionId, key);

    T v;
    // Checks first so an existing value is returned without refreshing the session cookie.
    Object oldValue = sessionValues.get(key);
    if (oldValue != null) {
      v = (T) oldValue;
    } else {
      refreshSessionCookie(userSessionId);
      // The inner putIfAbsent returns the previous value, so this yields null when the value was
      // stored, or another thread's value if one was inserted after the check above.
      v = putIfAbsentWithoutSessionCookieRefresh(userSessionId, key, value);
    }
    return v;
  }

  /**
   * @see ro.dalvetec.ecss.extensions.api.webapp.SessionStore#putIfAbsentWithoutSessionCookieRefresh(java.lang.String, java.lang.String, java.lang.Object)
   */
  public <T> T putIfAbsentWithoutSessionCookieRefresh(String userSessionId, String key, T value)  {

    ConcurrentHashMap<String, Object> sessionValues = getSessionValues(userSessionId, key);
    return (T) sessionValues.putIfAbsent(key, value);
  }

  /**
   * @see ro.dalvetec.ecss.extensions.api.webapp.SessionStore#put(java.lang.String, java.lang.String, java.lang.Object)
   */
  public <T> void put(String userSessionId, String key, T value) {
    refreshSessionCookie(userSessionId);
    putWithoutSessionCookieRefresh(userSessionId, key, value);
  }

  /**
   * @see ro.dalvetec.ecss.extensions.api.webapp.SessionStore#putWithoutSessionCookieRefresh(java.lang.String, java.lang.String, java.lang.Object)
   */
  public <T> void putWithoutSessionCookieRefresh(String userSessionId, String key, T value) {
    ConcurrentHashMap<String, Object> sessionValues = getSessionValues(userSessionId, key);
    sessionValues.put(key, value);
  }

  /**
   * @see ro.dalvetec.ecss.extensions.api.webapp.SessionStore#remove(java.lang.String, java.lang.String)
   */
  public void remove(String userSessionId, String key) {
    
    // Does nothing for an unknown session instead of creating an empty map for it.
    ConcurrentHashMap<String, Object> sessionValues = values.getIfPresent(userSessionId);
    if (sessionValues != null) {
      sessionValues.remove(key);
    }
    
  }

  /**
   * @see ro.dalvetec.ecss.extensions.api.webapp.SessionStore#invalidate(java.lang.String)
   */
  @Override
  public void invalidate(String userSessionId) {
    // Drops the session's whole map of values at once.
    values.invalidate(userSessionId);
  }
  
  /**
   * Invalidates all the session store.
   */
  public void invalidateAll() {
    values.invalidateAll();
  }

  /**
   * Returns the session values for the given session ID.
   * 
   * @param userSessionId    The session ID.
   * @param key              The key.
   * 
   * @return The session values.
   */
  private ConcurrentHashMap<String, Object> getSessionValues(String userSessionId, String key) {
    ConcurrentHashMap<String, Object> sessionValues = null;
    try {
      // Returns the session's existing map or atomically creates and stores an empty one, so
      // concurrent first writes for one session share a single map.
      sessionValues = values.get(userSessionId, ConcurrentHashMap::new);
    } catch (ExecutionException exception) {
      throw new UnexpectedException("Unexpected error in MemorySessionStore for key: " + key, exception);
    }
    return sessionValues;
  }

  @Override
  public void refreshSessionCookie(String userSessionId) {
    this.sessionInvalidator.prepareSessionForAddingPrivileges(userSessionId);
  }
}
