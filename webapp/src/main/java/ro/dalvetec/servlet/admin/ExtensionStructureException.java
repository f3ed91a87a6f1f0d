/*
 * User-readable error whose optional cause is attached through initCause, so getCause returns the
 * passed exception.
 */
package ro.dalvetec.servlet.admin;

import ro.dalvetec.servlet.errors.UserReadableException;

public class ExtensionStructureException extends UserReadableException {

  private static final long serialVersionUID = -2203708966267773206L;

  public ExtensionStructureException(String message) {
    super(message);
  }

  public ExtensionStructureException(String message, Exception e) {
    super(message);
    initCause(e);
  }
}
