/*
 * Toggles whether filtered content is hidden in the editor by adding or removing the
 * "-oxy-hide-filtered-content" pseudo-class on the document's root element, then refreshing the
 * editor so the change is rendered. The single argument, "hide.filtered.content", is described by
 * getArguments with the allowed values true and false and a default of true.
 */
package ro.dalvetec.servlet.operation;

import ro.dalvetec.ecss.extensions.api.ArgumentDescriptor;
import ro.dalvetec.ecss.extensions.api.ArgumentsMap;
import ro.dalvetec.ecss.extensions.api.AuthorAccess;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;
import ro.dalvetec.ecss.extensions.api.AuthorOperation;
import ro.dalvetec.ecss.extensions.api.AuthorOperationException;
import ro.dalvetec.ecss.extensions.api.node.AuthorElement;
import ro.dalvetec.ecss.extensions.api.webapp.WebappRestSafe;

/**
 * An operation that sets the hide filtered content mode on a document.
 */
@WebappRestSafe
public class SetHideFilteredContentOperation implements AuthorOperation {
  
  /**
   * The hide filtered pseudo class.
   */
  private static final String HIDE_FILTERED_CONTENT_PSEUDO = "-oxy-hide-filtered-content"; 

  /**
   * The hide filtered content argument name.
   */
  private static final String HIDE_FILTERED_CONTENT_ARGUMENT_NAME = "hide.filtered.content"; 

  @Override
  public String getDescription() {
    return "This operation sets the hide filtered content mode on the editor.";
  }

  @Override
  public void doOperation(AuthorAccess authorAccess, ArgumentsMap args)
      throws IllegalArgumentException, AuthorOperationException {
    
    AuthorDocumentController documentController = authorAccess.getDocumentController();
    
    final AuthorElement rootElement = documentController.getAuthorDocumentNode().getRootElement();
    // Only Boolean TRUE sets the pseudo-class; null or false removes it, so a missing argument
    // shows filtered content. A value that is not a Boolean fails the cast.
    Boolean hideFilteredContent = (Boolean) args.getArgumentValue(HIDE_FILTERED_CONTENT_ARGUMENT_NAME);
    if (Boolean.TRUE.equals(hideFilteredContent)) {
      documentController.setPseudoClass(HIDE_FILTERED_CONTENT_PSEUDO, rootElement);
    } else {
      documentController.removePseudoClass(HIDE_FILTERED_CONTENT_PSEUDO, rootElement);
    }
    
    // The refresh runs after either branch so the editor renders again with the changed
    // pseudo-class.
    authorAccess.getEditorAccess().refresh();
  }

  @Override
  public ArgumentDescriptor[] getArguments() {
    ArgumentDescriptor descriptor = new ArgumentDescriptor(
        HIDE_FILTERED_CONTENT_ARGUMENT_NAME, 
        3, 
        "This argument dictates the goal of the invocation. Use 'true' to hide filtered content and 'false' to show it.",
        new String[] {"true", "false"},
        "true");

    return new ArgumentDescriptor[] { descriptor };
  }
}
