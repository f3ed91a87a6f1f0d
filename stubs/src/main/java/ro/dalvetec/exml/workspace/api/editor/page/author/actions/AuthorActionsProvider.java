package ro.dalvetec.exml.workspace.api.editor.page.author.actions;

import java.util.Collections;
import java.util.Map;

import ro.dalvetec.ecss.extensions.api.access.AuthorEditorAccess;

/**
 * Stand-in for the editor engine's actions of an editor (the engine is not part of this code): the
 * one common action here refreshes the references, which shows the document again.
 */
public class AuthorActionsProvider {

  private final AuthorEditorAccess editorAccess;

  /**
   * @param editorAccess The editor.
   */
  public AuthorActionsProvider(AuthorEditorAccess editorAccess) {
    this.editorAccess = editorAccess;
  }

  /**
   * @return The common actions, by id.
   */
  public Map<String, Object> getAuthorCommonActions() {
    Runnable refreshReferences = editorAccess::refresh;
    return Collections.singletonMap("Author/Refresh_references", refreshReferences);
  }

  /**
   * @param action An action from {@link #getAuthorCommonActions()}.
   */
  public void invokeAction(Object action) {
    ((Runnable) action).run();
  }
}
