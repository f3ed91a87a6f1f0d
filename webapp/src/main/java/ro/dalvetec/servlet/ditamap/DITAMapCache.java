package ro.dalvetec.servlet.ditamap;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.net.URL;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import ro.dalvetec.ecss.webapp.dita.WebappDITAAccess;
import ro.dalvetec.exml.workspace.api.editor.page.ditamap.model.DITAMapModel;

/**
 * A cache for DITA map models, keyed by the map URL and the DITAVAL URL.
 */
public class DITAMapCache {

  /**
   * The Guava backed cache.
   */
  private final LoadingCache<MapCacheKey, DITAMapModel> cache = 
      CacheBuilder.newBuilder().
      softValues().
      expireAfterAccess(5, TimeUnit.MINUTES).
      build(new CacheLoader<MapCacheKey, DITAMapModel>() {
        // Soft values let the collector drop models under memory pressure, and entries also expire
        // five minutes after last access. Either way, the next get rebuilds the model through this
        // loader. A loader exception is not cached, so a later get retries.
        @Override
        public DITAMapModel load(MapCacheKey cacheKey) throws Exception {
          return WebappDITAAccess.createDitaMapModel(cacheKey.getMapUrl(), cacheKey.getDitavalUrl());
        }
      });
      
  /**
   * Gets the <code>DITAMapModel</code> for the specified cache key.
   * 
   * @param cacheKey The model cache key.
   * 
   * @return the <code>DITAMapModel</code> for the specified cache key.
   * @throws ExecutionException If loading the model fails.
   */
  public DITAMapModel getCachedMap(MapCacheKey cacheKey) throws ExecutionException {
    // Loads the model on a miss, and concurrent callers for the same key wait for that single
    // load. A load failure reaches the caller wrapped in ExecutionException.
    return cache.get(cacheKey);
  }
  
  /**
   * Cache key class.
   */
  public static class MapCacheKey {
    
    /**
     * The DITA map url.
     */
    private URL mapUrl;
    
    /**
     * The DITA val url.
     */
    private URL ditavalUrl;

    /**
     * Constructor.
     * 
     * @param mapUrl The DITA map url.
     * @param ditavalUrl The DITA val url.
     */
    public MapCacheKey(URL mapUrl, URL ditavalUrl) {
      this.mapUrl = mapUrl;
      this.ditavalUrl = ditavalUrl;
    }
    
    
    /**
     * Gets the DITA map url.
     * 
     * @return The DITA map url.
     */
    public URL getMapUrl() {
      return mapUrl;
    }
    
    /**
     * Gets the DITA val url.
     * 
     * @return The DITA val url.
     */
    public URL getDitavalUrl() {
      return ditavalUrl;
    }

    /**
     * Gets the DITA val URL as an external form.
     * 
     * @return The DITA val URL as an external form.
     */
    private String getDitavalUrlString() {
      // A null DITAVAL URL is allowed and maps to null, so two keys without a DITAVAL still
      // compare equal.
      return ditavalUrl != null ? ditavalUrl.toExternalForm() : null;
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
      // Hashes external forms rather than URL objects, because URL.equals and URL.hashCode may
      // resolve host names. mapUrl must not be null here.
      return Objects.hash(mapUrl.toExternalForm(), getDitavalUrlString());
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
      boolean toReturn = false;
      if (this == obj) {
        toReturn = true;
      } else if (obj == null || getClass() != obj.getClass()) {
        toReturn = false;
      } else {
        MapCacheKey o = (MapCacheKey)obj;
        // Must stay consistent with hashCode: both compare the same two strings.
        toReturn = Objects.equals(mapUrl.toExternalForm(), o.getMapUrl().toExternalForm()) 
            && Objects.equals(getDitavalUrlString(), o.getDitavalUrlString());
      }
      return toReturn;
    }
  }

  /**
   * Resets the cache.
   */
  public void resetCache() {
    // After this, the next get of any key reloads its model.
    cache.invalidateAll();
  }
  
  /**
   * Updates the cache.
   * 
   * @param mapCacheKey The cache key.
   * @param mapModel The map model to store for the key.
   */
  public void update(MapCacheKey mapCacheKey, DITAMapModel mapModel) {
    // Replaces any model already stored for an equal key without calling the loader.
    cache.put(mapCacheKey, mapModel);
  }
}
