/*
 * Turns optional context parameters into two Guava cache spec strings in the constructor, then
 * createDocumentDatastore uses them to build the document datastore. When the
 * "always.send.keepalive" option is set, an expiring in-memory store gets only the memory spec;
 * otherwise a disk-overflow store gets both. The spec strings are fixed once built.
 */
package ro.dalvetec.servlet.datastore.guava;

import com.google.common.base.MoreObjects;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.exml.options.Options;
import ro.dalvetec.servlet.ServletDocumentModel;
import ro.dalvetec.servlet.datastore.Datastore;
import ro.dalvetec.servlet.datastore.DatastoreFactory;

public class GuavaDatastoreFactory extends DatastoreFactory {
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(GuavaDatastoreFactory.class);

  /**
   * Disk cache limit size.
   */
  public static final String DOCS_DISK_SIZE = ".docs.disk.size";
  /**
   * Disk cache expiration.
   */
  public static final String DOCS_DISK_EXPIRE = ".docs.disk.expire";
  /**
   * Memory cache limit size.
   */
  public static final String DOCS_MEMORY_SIZE = ".docs.memory.size";
  /**
   * Memory cache expiration.
   */
  public static final String DOCS_MEMORY_EXPIRE = ".docs.memory.expire";
  
  
  private final String inMemoryCacheParams;
  private final String onDiskCacheParams;

  /**
   * Creates a new instance configured via context params.
   * 
   * @see DatastoreFactory#DATASTORE_PARAM_PREFIX
   */
  public GuavaDatastoreFactory(Map<String,String> context) {
    super(context);
    // Each key is DATASTORE_PARAM_PREFIX plus a suffix, e.g.
    // "com.oxygenxml.webapp.datastore.docs.memory.expire"; when it is absent the expiry falls back
    // to "12h".
    String memoryTimeout = MoreObjects.firstNonNull(context.get(DatastoreFactory.DATASTORE_PARAM_PREFIX + DOCS_MEMORY_EXPIRE), "12h");
    String memorySize = context.get(DatastoreFactory.DATASTORE_PARAM_PREFIX + DOCS_MEMORY_SIZE);
    // Without a size, no maximumSize is written, so entries leave only by access expiry; with size
    // "100" the spec becomes "maximumSize=100,expireAfterAccess=12h".
    if (memorySize == null) {
      inMemoryCacheParams = String.format("expireAfterAccess=%s", memoryTimeout);
    } else {
      inMemoryCacheParams = String.format("maximumSize=%s,expireAfterAccess=%s", memorySize, memoryTimeout);
    }
    
    // The disk tier falls back to "3d", outliving the memory tier so evicted values stay
    // restorable for longer.
    String diskTimeout = MoreObjects.firstNonNull(context.get(DatastoreFactory.DATASTORE_PARAM_PREFIX + DOCS_DISK_EXPIRE), "3d");
    String diskSize = context.get(DatastoreFactory.DATASTORE_PARAM_PREFIX + DOCS_DISK_SIZE);
    if (diskSize == null) {
      onDiskCacheParams = String.format("expireAfterAccess=%s", diskTimeout);
    } else {
      onDiskCacheParams = String.format("maximumSize=%s,expireAfterAccess=%s", diskSize, diskTimeout);
    }
    log.debug("Guava datastore init params: {} {}", getInMemoryCacheParams(), getOnDiskCacheParams());
  }
  
  @Override
  public Datastore<ServletDocumentModel> createDocumentDatastore() {
    Datastore<ServletDocumentModel> datastore;
    // The option is read on each call, so it affects only datastores created afterwards.
    boolean useKeepAlive = Options.getInstance().getBooleanProperty("always.send.keepalive");
    if (useKeepAlive) {
      datastore = new GuavaExpiringMemoryDatastore(getInMemoryCacheParams());
    } else {
      // Here the memory spec decides when an idle value is serialized to disk, and the disk spec
      // decides when it is disposed for good.
      datastore = new GuavaDiskDatastore<>(getInMemoryCacheParams(), getOnDiskCacheParams());
    }
    return datastore;
  }

  /**
   * @return Guava cache params for in-memory cache.
   */
  public String getInMemoryCacheParams() {
    return inMemoryCacheParams;
  }

  /**
   * @return Guava cache params for to-disk-overflow cache.
   */
  public String getOnDiskCacheParams() {
    return onDiskCacheParams;
  }
}
