/*
 * Adds a colored persistent highlight over each interval of the editor selection, taking the color
 * from the "color" argument. Each interval goes to ColorHighlightsManager, which merges
 * same-colored neighbors and splits or removes differently colored ones. If any interval fails, a
 * localized warning is shown and the operation aborts with an exception; otherwise it returns
 * "OK", even when nothing was selected.
 */
package ro.dalvetec.servlet.operation.colorhighlight;

import java.util.List;

import ro.dalvetec.ecss.extensions.api.ArgumentsMap;
import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.ecss.extensions.api.AuthorOperationException;
import ro.dalvetec.ecss.extensions.api.AuthorResourceBundle;
import ro.dalvetec.ecss.extensions.api.AuthorSelectionModel;
import ro.dalvetec.ecss.extensions.api.ContentInterval;
import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;
import ro.dalvetec.ecss.extensions.api.highlights.AuthorPersistentHighlighter;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel;
import ro.dalvetec.ecss.extensions.api.webapp.AuthorOperationWithResult;
import ro.dalvetec.ecss.extensions.api.webapp.WebappRestSafe;

/**
 * Add color highlight operation.
 */
@WebappRestSafe
public class AddColorHighlightOperation extends AuthorOperationWithResult {
  
  /**
   * Color argument.
   */
  public static final String ARGUMENT_COLOR = "color";

  /**
   * @see ro.dalvetec.ecss.extensions.api.webapp.AuthorOperationWithResult#getDescription()
   */
  @Override
  public String getDescription() {
    return "Add color highlight over the selection";
  }

  /**
   * @see ro.dalvetec.ecss.extensions.api.webapp.AuthorOperationWithResult#doOperation(ro.dalvetec.ecss.extensions.api.webapp.AuthorDocumentModel,
   * ro.dalvetec.ecss.extensions.api.ArgumentsMap)
   */
  @Override
  public String doOperation(AuthorDocumentModel model,
      ArgumentsMap args) throws IllegalArgumentException,
          AuthorOperationException {
    AuthorAccess authorAccess = model.getAuthorAccess();
    AuthorEditorAccess editorAccess = authorAccess.getEditorAccess();
    // Without a selection no highlight is touched, yet the result is still "OK".
    if (editorAccess.hasSelection()) {
      AuthorSelectionModel selectionModel = editorAccess.getAuthorSelectionModel();
      AuthorPersistentHighlighter highlighter = model.getAuthorAccess().getEditorAccess()
          .getPersistentHighlighter();
      ColorHighlightsManager colorHighlightsManager = new ColorHighlightsManager(highlighter);
      // A missing color is allowed: the manager then only removes or trims overlapping highlights
      // of other colors and adds none.
      String color = (String) args.getArgumentValue(ARGUMENT_COLOR);
      List<ContentInterval> selectionIntervals = selectionModel.getSelectionIntervals();
      for (ContentInterval selectionInterval : selectionIntervals) {
        int selectionStart = selectionInterval.getStartOffset();
        int selectionEnd = selectionInterval.getEndOffset();
        try {
          // The interval end is exclusive while the manager expects an inclusive end, so an
          // interval 10..15 highlights offsets 10 to 14.
          colorHighlightsManager.addColorHighlight(selectionStart, selectionEnd - 1, color);
        } catch (HighlightCanootBeAddedException e) {
          AuthorResourceBundle rb = model.getAuthorAccess().getAuthorResourceBundle();
          String error = rb.getMessage("HIGHLIGHT_CANNOT_BE_ADDED_");
          authorAccess.getWorkspaceAccess().showWarningMessage(error);
          // Throwing stops the loop, so highlights already added for earlier intervals stay in
          // place.
          throw new AuthorOperationException(error);
        }
      }
      // Preserve the caret position
      editorAccess.setCaretPosition(editorAccess.getCaretOffset());
    }
    return "OK";
  }

}
