/*
 * Refreshes the cookie that carries the webapp session id for the editing session of the current
 * document. doOperation reads the "session-id" attribute from the document's editing context and
 * passes it to the SessionStore taken from the plugin workspace; the operation takes no arguments
 * and returns nothing.
 */
package ro.dalvetec.servlet.operation;

import ro.dalvetec.ecss.extensions.api.ArgumentDescriptor;
import ro.dalvetec.ecss.extensions.api.ArgumentsMap;
import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.ecss.extensions.api.AuthorOperation;
import ro.dalvetec.ecss.extensions.api.AuthorOperationException;
import ro.dalvetec.ecss.extensions.api.WebappCompatible;
import ro.dalvetec.ecss.extensions.api.webapp.SessionStore;
import ro.dalvetec.ecss.extensions.api.webapp.WebappRestSafe;
import ro.dalvetec.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;

/**
 * An operation that refreshes the cookie containing the webapp session id.
 */
@WebappCompatible
@WebappRestSafe
public class RefreshSessionCookieOperation implements AuthorOperation {

  @Override
  public void doOperation(AuthorAccess authorAccess, ArgumentsMap args)
      throws AuthorOperationException {
    
    getSessionStore().refreshSessionCookie(getContextId(authorAccess));
  }

  private String getContextId(AuthorAccess authorAccess) {
    // The attribute is stored as an Object and cast to String, so a value of another type raises
    // ClassCastException here, and a missing attribute yields null.
    return (String)authorAccess.getEditorAccess().getEditingContext().getAttribute("session-id");
  }

  /**
   * @return Access to the SessionStore service
   */
  private SessionStore getSessionStore() {
    // The cast expects the webapp plugin workspace; any other workspace type fails here with
    // ClassCastException.
    final WebappPluginWorkspace pluginWorkspace = (WebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
    return pluginWorkspace.getSessionStore();
  }

  @Override
  public ArgumentDescriptor[] getArguments() {
    return new ArgumentDescriptor[0];
  }

  @Override
  public String getDescription() {
    return null;
  }

}
