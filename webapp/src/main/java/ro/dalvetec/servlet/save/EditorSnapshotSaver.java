package ro.dalvetec.servlet.save;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.access.UnsavedContentReferenceManager;
import ro.dalvetec.servlet.util.RESTUtil;

/**
 * Saves the content of an editing session.
 * <p>The saving process is split in 2 parts:
 * <ul>
 * <li>taking a snapshot of the content which needs to be saved.</li>
 * <li>saving that snapshot.</li>
 * </ul>
 */
public abstract class EditorSnapshotSaver {

  private static final Logger log = LoggerFactory.getLogger(EditorSnapshotSaver.class);

  /**
   * Narrow access API for the document being saved in the editing session.
   */
  protected AuthorEditorAccess authorEditorAccess;

  /**
   * Creates a snapshot saver wrapping the given 'editorAccess'.
   * @param authorEditorAccess the editor access to take the content from.
   */
  public EditorSnapshotSaver(AuthorEditorAccess authorEditorAccess) {
    this.authorEditorAccess = authorEditorAccess;
  }

  /**
   * Takes snapshots of the document being edited and the modified references.
   * Those snapshots must be consistent to each other, meaning that they contain
   * changes from the same operation.
   * <p>
   *   The snapshots are used to save safely the document in the background,
   *   while others can change it.
   * </p>
   * @throws IOException thrown if a snapshot could not be taken.
   * @throws ReferencesCouldNotBeSavedException thrown if a modified reference could not be read.
   * @return A list of document snapshots which are associated to the operation.
   */
  public abstract List<DocumentSnapshot> takeSnapshots()
          throws IOException, ReferencesCouldNotBeSavedException;

  /**
   * Takes only a snapshot of the main document.
   * @return the snapshot of the main document.
   * @throws IOException Unable to take document snapshot.
   */
  public abstract DocumentSnapshot takeMainDocumentSnapshot() throws IOException;  
    
  /**
   * Takes a snapshot of the document being saved.
   * @param documentUrl The editor's url.
   * @param snapshotFactory The factory to create the snapshot.
   * @return The snapshot
   * @throws IOException Unable to take document snapshot.
   */
  protected final DocumentSnapshot takeMainDocumentSnapshot(
          URL documentUrl, SnapshotFactory snapshotFactory) throws IOException {
    // The content is copied before the snapshot is built, so later edits cannot change what gets
    // written. The false flag marks it as the main document, which markAsSaved relies on.
    InputStream is = getMainDocumentInputStreamCopy();
    return snapshotFactory.build(is, documentUrl, false);
  }

  /**
   * @return a copy of the bytes of the main document
   * @throws IOException unable obtain the document's data
   */
  protected abstract InputStream getMainDocumentInputStreamCopy() throws IOException;

  /**
   * Takes snapshots of the referenced contents of the 'unsavedContentReferenceManager'.
   * @param unsavedContentReferenceManager the manager to take the content from.
   * @param snapshotFactory The factory to be used when creating the snapshots of the references.
   * @return The list of reference's snapshots.
   * @throws ReferencesCouldNotBeSavedException thrown if a modified reference could not be read.
     */
  protected static List<DocumentSnapshot> takeReferencesSnapshots(
      UnsavedContentReferenceManager unsavedContentReferenceManager,
      SnapshotFactory snapshotFactory) throws
      ReferencesCouldNotBeSavedException
  {
    // Every reference is attempted even after one fails, and all failures are reported together.
    // With three references where one cannot be read, the call throws with a one-entry map and the
    // two snapshots already taken are dropped.
    List<DocumentSnapshot> toReturn = new ArrayList<>();
    // A null manager means there are no references, so an empty list is returned.
    if (unsavedContentReferenceManager != null) {
      Map<String, String> refUrlToExceptionMessageMap = new HashMap<>();
      List<URL> modifiedReferences = unsavedContentReferenceManager.getUnsavedReferencesList();
      for (URL referenceUrl : modifiedReferences) {
        // Each reference stream is closed whether the copy succeeds or not.
        try (InputStream refInputStream = 
            unsavedContentReferenceManager.getUnsavedReferenceInputStream(referenceUrl)) {
          InputStream refInputStreamSnapshot = copyInputStream(refInputStream);
          // The true flag marks a reference, so markAsSaved clears it through markReferenceAsSaved
          // instead of the editor's modified flag.
          toReturn.add(snapshotFactory.build(refInputStreamSnapshot, referenceUrl, true));
        } catch (IOException e) {
          // Keep record about the reference that cannot be saved.
          log.warn(e.getMessage(), e);
          // Keyed by the URL text, so a URL listed twice keeps only the last message.
          refUrlToExceptionMessageMap.put(referenceUrl.toString(), RESTUtil.getResponseMessageForIOException(e));
        }
      }
      if (!refUrlToExceptionMessageMap.isEmpty()) {
        throw new ReferencesCouldNotBeSavedException(refUrlToExceptionMessageMap);
      }
    }
    return toReturn;
  }

  /**
   * Returns a ByteArrayInputStream having the content backed by a byte array
   * which is the copy of the passed <code>inputStream</code>.
   * <p>
   *   Makes a copy of the content so that users of the returned stream will not
   *   be affected by it being modified while reading.
   * </p>
   *
   * @param inputStream the stream to copy
   * @return the copied stream
   * @throws IOException
   */
  protected static InputStream copyInputStream(InputStream inputStream) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    IOUtils.copy(inputStream, baos);
    // Empty content is not rejected; it still yields a snapshot and only logs a warning.
    if (baos.size() == 0) {
      log.warn("Saving an empty file.");
    }
    // The whole content is held in memory so the snapshot no longer depends on the source stream.
    return new ByteArrayInputStream(baos.toByteArray());
  }

  /**
   * Saves the snapshots.
   * @param snapshots The snapshot list
   * @param isAutosave <code>true</code> if autosave, <code>false</code> otherwise.
   * @throws IOException
   * @throws ReferencesCouldNotBeSavedException
   */
  public abstract void saveSnapshots(List<DocumentSnapshot> snapshots, boolean isAutosave) 
      throws IOException, ReferencesCouldNotBeSavedException;

  /**
   * Saves from the defined snapshots, saves the main document as 'saveAsUrl' and the other ones
   * as modified references, if any.
   *
   * @param snapshots The snapshots to save.
   * @param saveAsUrl The URL to save the main document to.
   * @throws IOException
   */
  public abstract void saveAsFromSnapshots(List<DocumentSnapshot> snapshots, URL saveAsUrl) throws IOException;

  /**
   * Saves the document from the input stream using the {@literal "save_as"} request type.
   * 
   * @param inputStream Input stream
   * @param saveAsUrl Destination URL
   * @throws IOException
   */
  protected static void saveAsInternal(InputStream inputStream, URL saveAsUrl) throws IOException {
    URLConnection connection = saveAsUrl.openConnection();
    connection.setDoOutput(true);
    // The save-as type marks the request for the receiving side. The given input stream is not
    // closed here.
    connection.setRequestProperty("oxygen_save_type", "save_as");              
    connection.setRequestProperty("X-Requested-With", "wa");              
    try (OutputStream outputStream = URLUtil.openOutputStream(connection)) {
      IOUtils.copy(inputStream, outputStream);
    }
  }

  /**
   * Saves the snapshot using the usual URLConnection retrieved from the snapshot.
   * @param isAutosave <code>true</code> if the type is autosave, <code>false</code> otherwise.
   * @param snapshot The snapshot to save.
   * @throws IOException
   */
  protected static void saveSnapshotInternal(boolean isAutosave, DocumentSnapshot snapshot) throws IOException {
    URLConnection connection = snapshot.openConnection();
    connection.setDoOutput(true);
    // Autosaves are tagged; a normal save sends no save type header.
    if (isAutosave) {
      connection.setRequestProperty("oxygen_save_type", "save_auto");  
    }
    connection.setRequestProperty("X-Requested-With", "wa");              
    // Both the snapshot stream and the connection output are closed after the copy, also on
    // failure.
    try (InputStream inputStream = snapshot.getInputStream();
        OutputStream ouputStream = URLUtil.openOutputStream(connection)) {
      IOUtils.copy(inputStream, ouputStream);
    }
  }

  /**
   * Mark the snapshots as saved.
   * @param snapshots The successfully saved snapshots.
   */
  protected void markAsSaved(List<DocumentSnapshot> snapshots) {
    // Main document snapshots clear the editor's modified flag; each reference is marked saved on
    // its own.
    for (DocumentSnapshot snapshot : snapshots) {
      if (snapshot.isReference()) {
        markReferenceAsSaved(snapshot);
      } else {
        authorEditorAccess.setModified(false);
      }
    }
  }

  /**
   * Mark the specific reference as saved.
   * @param snapshot The reference to be marked as saved.
   */
  protected abstract void markReferenceAsSaved(DocumentSnapshot snapshot);

}
