package ro.dalvetec.servlet.datastore;

import java.util.Map;

import ro.dalvetec.ecss.component.AuthorClipboardObject;
import ro.dalvetec.servlet.ServletDocumentModel;

/**
 * Creates datastore access components.
 */
public abstract class DatastoreFactory {
  /**
   * Prefix for customizing the datastore parameters.
   */
  public static final String DATASTORE_PARAM_PREFIX = "com.oxygenxml.webapp.datastore";

  /**
   * Constructor.
   * 
   * @param context ServletContext init params for customizing the params.
   */
  public DatastoreFactory(Map<String, String> context) {
  }
  
  /**
   * @return Class responsible for the storage of documents.
   */
  public abstract Datastore<ServletDocumentModel> createDocumentDatastore();
  
  /**
   * @return Class responsible for the storage of clipboard objects associated to users.
   */
  public UserStore<AuthorClipboardObject> createAuthorClipboardDatastore() {
    // Each call returns a new, empty store backed by its own map, so callers must keep and share
    // the instance they get.
    return new UserStoreImpl<>();
  }
}
