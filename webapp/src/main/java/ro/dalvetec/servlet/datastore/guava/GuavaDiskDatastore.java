package ro.dalvetec.servlet.datastore.guava;

import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.io.QuietClosable;
import ro.dalvetec.servlet.crypto.CryptoStreams;
import ro.dalvetec.servlet.datastore.Datastore;
import ro.dalvetec.servlet.datastore.DatastoreElementLifecycleListener;

/**
 * Datastore which keept the values in memory as long as they have operations happening on them.
 * <br/>
 * If unused for too much time they are serialized to disk.
 *
 * @param <T> Type of stored values.
 */
public class GuavaDiskDatastore<T> implements Datastore<T> {
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(GuavaDiskDatastore.class);
  
  /**
   * Removal listener that serializes to disk the entries evicted from memory.
   */
  private final class OverflowToDiskRemovalListener implements RemovalListener<String, Entry>{
    @Override
    public void onRemoval(RemovalNotification<String, Entry> notification) {
      // Only expiry or size eviction writes a value to disk. Explicit removal and replacement must
      // not, e.g. the REPLACED notice caused by acquire re-putting the same entry.
      if (notification.getCause() == RemovalCause.EXPIRED || notification.getCause() == RemovalCause.SIZE) {
        Entry entry = notification.getValue();
        entry.serializeToDisk();
      }
    }
  }

  /**
   * Copy-on-write so listeners can be added while other threads iterate it during notifications.
   */
  private final List<DatastoreElementLifecycleListener<T>> listeners = new CopyOnWriteArrayList<>();
  private final CryptoStreams streams;
  
  /**
   * Tracks every live entry, whether loaded or on disk. Eviction here is where a value is dropped
   * for good.
   */
  private final Cache<String, Entry> allValues;
  /**
   * Holds only entries in recent use. Eviction here serializes the value, but the entry stays in
   * allValues.
   */
  private final Cache<String, Entry> cache;
  /**
   * The entries not yet disposed, by key: one that allValues evicts while a caller holds it is
   * still found here by the release that its disposal waits for.
   */
  private final Map<String, Entry> undisposed = new ConcurrentHashMap<>();
  
  /**
   * wasEvicted is false for explicit removal and replacement, which is why remove disposes the
   * entry itself before invalidating.
   */
  private final RemovalListener<String, Entry> disposeCompletely = notification -> {
    if (notification.wasEvicted()) {
      Entry entry = notification.getValue();
      if (entry != null) {
        entry.dispose();
      } else {
        log.warn("Removed value for key : {} was not available.", notification.getKey());
      }
    }
  };
  
  /**
   * Constructor.
   * 
   * @param specMemory Configuration string for the in-memory cache.<br/>
   * Example: "expireAfterAccess=10s,maximumSize=10"
   * @param specDisk Configuration string for the on-disk serialized entry cache.<br/>
   * This cache has the role of keeping track of ALL created values.
   */
  public GuavaDiskDatastore(String specMemory, String specDisk) {
    allValues = CacheBuilder
        .from(specDisk)
        .removalListener(disposeCompletely)
        .build();
    cache = CacheBuilder
        .from(specMemory)
        .removalListener(new OverflowToDiskRemovalListener())
        .build();
    streams = new CryptoStreams();
  }
  
  /**
   * Same as the public constructor, except both caches read time from the given ticker, so expiry
   * follows a controlled clock.
   */
  GuavaDiskDatastore(String specMemory, String specDisk, Ticker ticker) {
    allValues = CacheBuilder.from(specDisk).removalListener(disposeCompletely).ticker(ticker).build();
    cache = CacheBuilder.from(specMemory).removalListener(new OverflowToDiskRemovalListener()).ticker(ticker).build();
    streams = new CryptoStreams();
  }

  @Override
  public T acquire(String key) {
    T value = null;
    Entry entry = allValues.getIfPresent(key);
    if (entry != null) {
      // Re-putting puts the entry back under memory-cache tracking, so an entry reloaded from disk
      // can overflow again later.
      cache.put(key, entry);
      // The lock is taken before the disposed check so disposal cannot slip between check and
      // load. On success the caller keeps the lock until release.
      entry.lock();
      // Still alive?
      if (!entry.isDisposed()) {
        try {
            entry.ensureLoaded();
            value = entry.value;
          } catch (Throwable e) {
            entry.unlock();
            log.error("Error loading value for key : " + key + ". The file was left on disk: " + entry.diskBackup.getAbsolutePath(), e);
          }
      } else {
        entry.unlock();
      }
    }
    return value;
  }
  
  @Override
  public void init(String key, T value) {
    Entry entry = new Entry(key, value);
    undisposed.put(key, entry);
    allValues.put(key, entry);
    cache.put(key, entry);
  }
  
  @Override
  public boolean release(String key) {
    Entry entry = heldEntry(key);
    // Releasing an untracked key throws IllegalStateException. True means the calling thread holds
    // no more locks on the entry.
    Preconditions.checkState(entry != null);
    return entry.unlock();
  }
  
  @Override
  public void releaseForced(String key) {
    Entry entry = heldEntry(key);
    Preconditions.checkState(entry != null);
    entry.unlockForced();
  }
  
  private Entry heldEntry(String key) {
    Entry entry = allValues.getIfPresent(key);
    return entry != null ? entry : undisposed.get(key);
  }
  

  @Override
  public void addElementRemovalListener(DatastoreElementLifecycleListener<T> listener) {
    listeners.add(listener);
  }
  
  @Override
  public void remove(String key) {
    Entry entry = allValues.getIfPresent(key);
    if (entry != null) {
      // Disposing first lets listeners see the value. The following invalidations are explicit and
      // do not dispose again.
      entry.dispose();
    }
    allValues.invalidate(key);
    cache.invalidate(key);
  }

  @Override
  public void removeAll() {
    // Invalidations here are explicit, so neither removal listener acts: nothing is serialized or
    // disposed.
    cache.invalidateAll();
    allValues.invalidateAll();
    undisposed.clear();
  }
  
  @Override
  public void dispose() {
    cache.invalidateAll();
    // cleanUp runs pending cache maintenance now rather than on a later access.
    cache.cleanUp();
    allValues.invalidateAll();
    allValues.cleanUp();
  }

  @Override
  public void updateExpiration(String key, Instant newExpirationTimestamp) {
    // Guava keeps track of this.
  }
  
  File getDiskFile(String key) {
    Entry entry = allValues.getIfPresent(key);
    return entry == null? null: entry.diskBackup;
  }
  
  void cleanUp() {
    allValues.cleanUp();
    cache.cleanUp();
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
     * The value kept in memory.
     */
    private T value;
    /**
     * If non-null this is the backup file used to store the value.
     */
    private File diskBackup;
    
    private final ReentrantLock lock;
    
    Entry(String key, T value) {
      this.key = key;
      lock = new ReentrantLock();
      this.value = value;
      this.diskBackup = null;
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
      // ReentrantLock counts holds, so this returns true only after the thread's last hold is
      // released. It throws IllegalMonitorStateException if the thread holds none.
      return !lock.isHeldByCurrentThread();
    }
    
    public void unlockForced() {
      if (!lock.isHeldByCurrentThread()) {
        throw new IllegalMonitorStateException();
      }
      // Drops every hold of the current thread, e.g. a hold count of 3 means three unlocks.
      int holdCount = lock.getHoldCount();
      for (int i=0; i<holdCount; i++) {
        lock.unlock();
      }
    }
    
    public boolean isLoaded() {
      return value != null;
    }
    
    public boolean isDisposed() {
      // Three states: loaded (value set), on disk (value null, backup set), disposed (both null).
      return value == null && diskBackup == null;
    }
    
    public void serializeToDisk() {
      // Blocks while another thread holds the entry, so a value in use elsewhere is not written
      // out or cleared.
      lock();
      try {
        log.debug("Storing on disk the value: {}", value);
        if (isDisposed()) {
          return;
        }
        if (!isLoaded()) {
          // Already serialized on disk.
          return;
        }
        if (listeners.stream().anyMatch(l -> l.keepInMemory(key, value))) {
          return;
        }
        // Just loaded
        try {
          diskBackup = File.createTempFile("oxy_webapp_cache", "model");
          try (FileOutputStream out = new FileOutputStream(diskBackup);
               OutputStream encryptingStream = streams.encrypt(out);
               ObjectOutputStream objectStream = new ObjectOutputStream(encryptingStream)) {
            objectStream.writeObject(value);
          }
        } catch (Throwable e) {
          // On failure the partial file is deleted, listeners are told the element was disposed and
          // its value is dropped.
          log.error("Document could not be serialized: {}.", value, e);
          deleteDiskFile();
          fireElementDisposed();
          value = null;
          return;
        }
        
        log.debug("Storing on disk value: {} done", value);
        // Listeners are notified before the value is cleared, because notification skips a null
        // value.
        fireElementRemovedFromMemory();
        value = null;
      } finally {
        unlock();
      }
    }
    
    
    
    @SuppressWarnings("unchecked")
    public void ensureLoaded() throws IOException, ClassNotFoundException {
      lock();
      try {
        if (isDisposed()) {
          return;
        }
        if (isLoaded()) {
          
          return;
        }
        log.debug("loading entry in memory... ");
        try (InputStream inputStream = QuietClosable.from(new FileInputStream(diskBackup));
            InputStream decryptingStream = streams.decrypt(inputStream);
            ObjectInputStream objectInputStream = QuietClosable.newObjectInputStream(decryptingStream)) {
          // The cast is unchecked, so a file holding another type fails only where the value is
          // used.
          value = (T) objectInputStream.readObject();
          fireElementLoadedIntoMemory();
          if (log.isDebugEnabled()) {
            log.debug("loaded entry in memory: {}", value);
          }
        }
        // The backup is deleted once loaded, so the next overflow writes a fresh file.
        deleteDiskFile();
      } finally {
        unlock();
      }
    }

    public void dispose() {
      lock();
      try {
        deleteDiskFile();
        fireElementDisposed();
        value = null;
        undisposed.remove(key, this);
      } finally {
        // Releases all of the current thread's holds, including those taken by acquire, so the
        // entry is not left locked by this thread.
        int lockHoldCount = lock.getHoldCount();
        for (int i=0; i<lockHoldCount; i++) {
          this.unlock();
        }
      }
    }

    private void fireElementRemovedFromMemory() {
      if (value != null) {
        for (DatastoreElementLifecycleListener<T> l : listeners) {
          l.elementRemovedFromMemory(key, value);
        }
      }
    } 
    
    private void fireElementLoadedIntoMemory() {
      for (DatastoreElementLifecycleListener<T> l : listeners) {
        l.elementLoadedIntoMemory(key, value);
      }
    }
    
    private void fireElementDisposed() {
      if (value != null) {
        log.debug("Firing element disposed for document {}", key);
        for (DatastoreElementLifecycleListener<T> l : listeners) {
          l.elementDisposed(key, value);
        }
      } else {
        log.debug("NOT Firing element disposed for document {} as its value was null", key);
      }
    }

    private void deleteDiskFile() {
      if (diskBackup != null) {
        try {
          Files.delete(diskBackup.toPath());
        } catch (IOException e) {
          log.error("File corresponding to {} cannot be deleted.", value, e);
        }
        diskBackup = null;
      }
    }
  }
}
