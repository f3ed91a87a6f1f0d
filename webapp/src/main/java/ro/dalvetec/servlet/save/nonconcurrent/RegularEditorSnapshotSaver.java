package ro.dalvetec.servlet.save.nonconcurrent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.io.QuietClosable;
import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.webapp.plugin.UserActionRequiredException;
import ro.dalvetec.servlet.save.DocumentSnapshot;
import ro.dalvetec.servlet.save.EditorSnapshotSaver;
import ro.dalvetec.servlet.save.ReferencesCouldNotBeSavedException;
import ro.dalvetec.servlet.util.RESTUtil;

/**
 * Snapshots saver for regular author editors.
 */
public class RegularEditorSnapshotSaver extends EditorSnapshotSaver {

  /**
   * Class logger.
   */
  private static final Logger log = LoggerFactory.getLogger(RegularEditorSnapshotSaver.class);

  /**
   * Factory for editor snapshots.
   */
  private static final RegularEditorSnapshotFactory snapshotFactory = new RegularEditorSnapshotFactory();

  /**
   * Constructor.
   * 
   * @param authorEditorAccess Author editor access.
   */
  public RegularEditorSnapshotSaver(AuthorEditorAccess authorEditorAccess) {
    super(authorEditorAccess);
  }

  /**
   * Take a snapshot of the main document and of all the RW references.
   * 
   * @throws IOException If a problem occurs when taking the snapshot.
   * @throws ReferencesCouldNotBeSavedException If the references could not be handled.
   */
  @Override
  public List<DocumentSnapshot> takeSnapshots()
      throws IOException, ReferencesCouldNotBeSavedException {
    List<DocumentSnapshot> toReturn = new ArrayList<DocumentSnapshot>();
    // An unmodified main document is left out, so the list may hold only reference snapshots or be
    // empty.
    if (authorEditorAccess.isModified()) {
      toReturn.add(takeMainDocumentSnapshot(authorEditorAccess.getEditorLocation(), snapshotFactory));
    }
    toReturn.addAll(takeReferencesSnapshots(authorEditorAccess.getUnsavedContentReferenceManager(), snapshotFactory));

    // Snapshots are marked as saved before any of them is written. Nothing here reverts the mark
    // if a later save fails.
    markAsSaved(toReturn);

    return toReturn;
  }

  /**
   * Get a copy of the content of the main document.
   * <p>
   * The copy should not be encoding aware in order to mimic a direct copy of the binary
   * information.
   * 
   * @return The content of the document. The encoding of the document is not applied. 
   *    
   * @throws IOException If a problem occurs when getting the content of the document.
   */
  @Override
  protected InputStream getMainDocumentInputStreamCopy() throws IOException {
    // The inner copy is closed when the try block ends, so a second copy is returned; the caller
    // gets a stream that stays readable after that close.
    try (InputStream stream = QuietClosable.from(copyInputStream(authorEditorAccess.createContentInputStream()))) {
      return copyInputStream(stream);
    }
  }

  /**
   * @see ro.dalvetec.servlet.save.EditorSnapshotSaver#saveSnapshots(java.util.List, boolean)
   */
  @Override
  public void saveSnapshots(List<DocumentSnapshot> snapshots, boolean isAutosave)
      throws IOException, ReferencesCouldNotBeSavedException {

    Map<String, String> refUrlToExceptionMessageMap = new HashMap<String, String>();

    for (DocumentSnapshot snapshot : snapshots) {
      try {
        saveSnapshotInternal(isAutosave, snapshot);
      } catch (UserActionRequiredException e) {
        log.debug(e.getMessage(), e);
        throw e;
      } catch (IOException e) {
        // A reference failure is recorded by URL and the loop goes on, so other references still
        // get saved. A main document failure ends the loop, and later snapshots stay unwritten.
        if (snapshot.isReference()) {
          refUrlToExceptionMessageMap.put(snapshot.getUrl().toString(),
              RESTUtil.getResponseMessageForIOException(e));
        } else {
          log.warn(e.getMessage(), e);
          throw e;
        }
      }
    }

    // All reference failures are reported together. If two snapshots share a URL, the later
    // message replaces the earlier one.
    if (!refUrlToExceptionMessageMap.isEmpty()) {
      throw new ReferencesCouldNotBeSavedException(refUrlToExceptionMessageMap);
    }
  }

  @Override
  public DocumentSnapshot takeMainDocumentSnapshot() throws IOException {
    return takeMainDocumentSnapshot(authorEditorAccess.getEditorLocation(), snapshotFactory);
  }

  @Override
  public void saveAsFromSnapshots(List<DocumentSnapshot> snapshots, URL saveAsUrl)
      throws IOException {

    Map<String, String> refUrlToExceptionMessageMap = new HashMap<String, String>();

    for (DocumentSnapshot snapshot : snapshots) {
      try {
        // Only the main document goes to saveAsUrl; references are written back as a regular,
        // non-autosave save.
        if (snapshot.isReference()) {
          /* 
           * The references are saved in their own location.
           */
          boolean isAutosave = false;
          saveSnapshotInternal(isAutosave, snapshot);
        } else {
          saveAsInternal(snapshot.getInputStream(), saveAsUrl);
        }
      } catch (UserActionRequiredException e) {
        log.debug(e.getMessage(), e);
        throw e;
      } catch (IOException e) {
        if (snapshot.isReference()) {
          refUrlToExceptionMessageMap.put(snapshot.getUrl().toString(),
              RESTUtil.getResponseMessageForIOException(e));
        } else {
          log.warn(e.getMessage(), e);
          throw e;
        }
      }
    }

    // Here reference failures surface as a plain IOException carrying the map text, not as
    // ReferencesCouldNotBeSavedException.
    if (!refUrlToExceptionMessageMap.isEmpty()) {
      // If we could not save the references
      throw new IOException("Failed to save references: " + refUrlToExceptionMessageMap);
    }
  }

  /**
   * @see ro.dalvetec.servlet.save.EditorSnapshotSaver#markReferenceAsSaved(ro.dalvetec.servlet.save.DocumentSnapshot)
   */
  @Override
  protected void markReferenceAsSaved(DocumentSnapshot snapshot) {
    authorEditorAccess.getUnsavedContentReferenceManager().markReferenceAsSaved(snapshot.getUrl());
  }
}
