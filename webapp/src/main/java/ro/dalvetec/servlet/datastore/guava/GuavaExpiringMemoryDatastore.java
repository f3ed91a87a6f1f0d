package ro.dalvetec.servlet.datastore.guava;

import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.util.DaemonThreadFactory;
import ro.dalvetec.servlet.ServletDocumentModel;
import ro.dalvetec.servlet.datastore.Datastore;
import ro.dalvetec.servlet.datastore.DatastoreElementLifecycleListener;

/**
 * Keeps documents only in memory. Besides the cache spec, a background thread removes documents
 * whose deadline, set by updateExpiration, has passed.
 */
public class GuavaExpiringMemoryDatastore implements Datastore<ServletDocumentModel> {
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(GuavaExpiringMemoryDatastore.class);
  
  /**
   * Default interval to cleanup expired keys 
   */
  private static final int DEFAULT_CLEANUP_INTERVAL = 5 * 60 * 1000;
  
  private final List<DatastoreElementLifecycleListener<ServletDocumentModel>> listeners = new ArrayList<>();
  private final Cache<String, Entry> cache;
  /**
   * The entries not yet disposed, by key: one that the cache evicts while a caller holds it is
   * still found here by the release that its disposal waits for.
   */
  private final Map<String, Entry> undisposed = new ConcurrentHashMap<>();
  
  /**
   * Used to keep track of what keys need to be expired 
   */
  private final PriorityQueue<GuavaExpiringMemoryDatastore.Expiration> expirationQueue = new PriorityQueue<>();
  
  /**
   * Synchronization lock for all changes in the expiration Queue. 
   */
  private final ReadWriteLock expirationQueueLock = new ReentrantReadWriteLock();  
  
  /**
   * Thread that removes the keys that were not kept alive.
   */
  private KeepAliveThread keepAliveThread;

  /**
   * Daemon threads run disposals for automatic evictions, so listener code does not run on the
   * thread that caused the eviction.
   */
  private ExecutorService executor = Executors.newCachedThreadPool(DaemonThreadFactory.defaultThreadFactory());
  
  /**
   * The time interval after which the datastore should be checked for values that expired. 
   */
  private final int cleanupInterval;
  
  private final RemovalListener<String, Entry> disposeCompletely = notification -> {
    Entry entry = notification.getValue();
    if (entry != null) {
      String notificationKey = notification.getKey();
      // Every cause other than EXPLICIT goes to the executor, including REPLACED when init reuses
      // an existing key.
      if(notification.getCause() != RemovalCause.EXPLICIT) {
        // Entries removed by the cache itself are disposed on a separate thread.
        executor.execute( () -> entry.dispose(notificationKey));
      }else {
        // Explicit removals are disposed on the calling thread.
        entry.dispose(notificationKey);
      }
    } else {
      log.warn("Removed value for key : {} was not available.", notification.getKey());
    }
  };
  
  /**
   * Constructor.
   * 
   * @param specMemory Configuration string for the in-memory cache.<br/>
   * Example: "expireAfterAccess=10s,maximumSize=10"
   */
  public GuavaExpiringMemoryDatastore(String specMemory) {
    // A null ticker keeps Guava's default time source. Sweeps run every 300000 ms, which is five
    // minutes.
    this(specMemory, null, DEFAULT_CLEANUP_INTERVAL);
  }
  
  public GuavaExpiringMemoryDatastore(String specMemory, Ticker ticker, int customCleanupInterval) {
    CacheBuilder<String, Entry> builder = CacheBuilder
        .from(specMemory)
        .removalListener(disposeCompletely);
    if (ticker != null) {
      // Custom time source for the cache.
      builder.ticker(ticker);
    }
    cache = builder.build();
    
    // Assigned before the thread starts because run reads it. The unit is milliseconds.
    cleanupInterval = customCleanupInterval;
    
    startKeepAliveThread();
  }

  private void startKeepAliveThread() {
    keepAliveThread = new KeepAliveThread();
    keepAliveThread.start();
  }

  
  @Override
  public ServletDocumentModel acquire(String key) {
    ServletDocumentModel value = null;
    Entry entry = cache.getIfPresent(key);
    if (entry != null) {
      // When a value is returned the lock stays held and the caller must release. This blocks
      // while another thread holds the entry.
      entry.lock();
      // Still alive?
      if (!entry.isDisposed()) {
          // The caller is responsible for releasing the entry.
          value = entry.value;
      } else {
        entry.unlock();
      }
    }
    return value;
  }
  
  @Override
  public void init(String key, ServletDocumentModel value) {
    Entry entry = new Entry(key, value);
    undisposed.put(key, entry);
    cache.put(key, entry);
  }
  
  @Override
  public boolean release(String key) {
    Entry entry = heldEntry(key);
    Preconditions.checkState(entry != null);
    return entry.unlock();
  }
  
  private Entry heldEntry(String key) {
    Entry entry = cache.getIfPresent(key);
    return entry != null ? entry : undisposed.get(key);
  }
  
  @Override
  public void releaseForced(String key) {
    Entry entry = heldEntry(key);
    Preconditions.checkState(entry != null);
    entry.unlockForced();
  }
  

  @Override
  public void addElementRemovalListener(DatastoreElementLifecycleListener<ServletDocumentModel> listener) {
    listeners.add(listener);
  }
  
  @Override
  public void remove(String key) {
    Entry entry = cache.getIfPresent(key);
    if (entry != null) {
      // Disposing here notifies listeners. The explicit invalidate below disposes again on this
      // thread, but the value is null by then, so nothing fires.
      entry.dispose(key);
    }
    cache.invalidate(key);
  }

  @Override
  public void removeAll() {
    // Explicit invalidation, so each entry is disposed on this calling thread.
    cache.invalidateAll();
  }
  
  @Override
  public void dispose() {
    cache.invalidateAll();
    cache.cleanUp();
    // The sweep ends and the pending disposals run, then the executor's threads end.
    stopKeepAliveThread();
    executor.shutdown();
  }

  void cleanUp() {
    cache.cleanUp();
  }

  @Override
  public void updateExpiration(String key, Instant newExpirationTimestamp) {
    Lock writeLock = expirationQueueLock.writeLock();
    writeLock.lock();
    try {
      // Keeps at most one deadline per key: the previous one is dropped before the new one is
      // queued. removeIf scans the whole queue.
      expirationQueue.removeIf(entry -> key.equals(entry.key));
      expirationQueue.add(new Expiration(key, newExpirationTimestamp));
    }finally {
      writeLock.unlock();
    }
  }
  
  /**
   * This is a thread to cleanup items from queue. 
   *  
   */
  private class KeepAliveThread extends Thread {
    KeepAliveThread() {
      super("Author Document Model Keep Alive Thread");
      setDaemon(true);
    }
    
    @Override
    public void run() {
      try {
        while (!isInterrupted()) {
          // Sleeps a full interval first, so a due key may wait up to one more interval, e.g. five
          // minutes by default.
          Thread.sleep(cleanupInterval);
          
          // One time snapshot per sweep. Deadlines passed during the sweep wait for the next one.
          Instant now = Instant.now();
          while(!isInterrupted()) {
            // Acquire a read lock first and see if we need to delete anything.
            Lock readLock = expirationQueueLock.readLock();
            readLock.lock();
            try {            
              // The head is the earliest deadline. Stop once none is due.
              if(expirationQueue.peek() == null || expirationQueue.peek().expirationTimestamp.isAfter(now)) {
                break;
              }
            }finally {
              readLock.unlock();
            }
            
            // Peek again the top element to remove and acquire the write lock. There might be a delay between these operations and the queue may have changed meanwhile.
            String removedKey = null;
            Lock writeLock = expirationQueueLock.writeLock();
            writeLock.lock();
            try {
              GuavaExpiringMemoryDatastore.Expiration expiration = expirationQueue.peek();
              // Re-checked because updateExpiration may have replaced the head after the read lock
              // was dropped.
              if (expiration != null && !expiration.expirationTimestamp.isAfter(now)) {
                expirationQueue.poll();
                removedKey = expiration.key;
              }
            }finally {
              writeLock.unlock();
            }
            if(removedKey != null) {
              log.debug("Removind document {} as it was not kept alive", removedKey);
              // Runs outside the queue lock so listeners never block updateExpiration. It waits
              // while another thread holds the entry.
              remove(removedKey);
            }
          }
        }
      } catch (InterruptedException e) {
        // Restores the interrupt status cleared when sleep threw.
        interrupt();
      }
      log.debug("The keep alive cleanup thread was interrupted");
    }
  }
  
  private static class Expiration implements Comparable<GuavaExpiringMemoryDatastore.Expiration> {
    private String key;
    private Instant expirationTimestamp;
    public Expiration(String key, Instant expirationTimestamp) {
      this.key = key;
      this.expirationTimestamp = expirationTimestamp;
    }
    
    @Override
    public int compareTo(GuavaExpiringMemoryDatastore.Expiration o) {
      // Ordering uses only the deadline, while equality and hash use only the key.
      return expirationTimestamp.compareTo(o.expirationTimestamp);
    }
    
    @Override
    public boolean equals(Object obj) {
      boolean equals = false;
      if (obj instanceof GuavaExpiringMemoryDatastore.Expiration) {
        equals = key.equals(((GuavaExpiringMemoryDatastore.Expiration) obj).key);
      }
      return equals;
    }
    
    @Override
    public int hashCode() {
      return key.hashCode();
    }
  }
  
  protected void stopKeepAliveThread() {
    // Ends the sweep; deadlines still queued are then never acted on.
    keepAliveThread.interrupt();
  }
  
  /**
   * Handles lifecycle an entry.
   */
  private class Entry {
    /**
     * The holding key, needed for logging and listener notifications.
     */
    private final String key;
    
    /**
     * The value.
     */
    private ServletDocumentModel value;
    
    private final ReentrantLock lock;
    
    Entry(String key, ServletDocumentModel value) {
      this.key = key;
      lock = new ReentrantLock();
      this.value = value;
    }

    /**
     * Acquire until released. Can be called multiple times from the same thread.
     */
    public void lock() {
      lock.lock();
    }
    /**
     * Release once.
     * @return True if it was last lock held by the current thread so other threads may acquire the lock.
     */
    public boolean unlock() {
      lock.unlock();
      return !lock.isHeldByCurrentThread();
    }
    
    public void unlockForced() {
      if (!lock.isHeldByCurrentThread()) {
        throw new IllegalMonitorStateException();
      }
      int holdCount = lock.getHoldCount();
      for (int i=0; i<holdCount; i++) {
        lock.unlock();
      }
    }
    
    public boolean isDisposed() {
      // A null value means disposed, so a null document given to init counts as disposed at once.
      return value == null;
    }
    
    public void dispose(String removedKey) {
      // Disposing twice fires nothing the second time because the value is already null. All of
      // this thread's holds are released at the end.
      lock();
      try {
        fireElementDisposed(key, value);
        value = null;
        undisposed.remove(key, this);
      } finally {
        int lockHoldCount = lock.getHoldCount();
        for (int i=0; i<lockHoldCount; i++) {
          this.unlock();
        }
      }
    }
    
    private void fireElementDisposed(String key, ServletDocumentModel value) {
      if (value != null) {
        log.debug("Firing element disposed for document {}", key);
        for (DatastoreElementLifecycleListener<ServletDocumentModel> l : listeners) {
          l.elementDisposed(key, value);
        }
      } else {
        log.debug("NOT Firing element disposed for document {} as its value was null", key);
      }
    }
  }
}
