/*
 * An unchecked exception that carries a message and cause, so callers need not declare the wrapped
 * checked exception.
 */
package ro.dalvetec.servlet.ditaproject.exceptions;

/**
 * Exception class which encapsulates JAXB exceptions.
 */
public class JAXBInitializationException extends RuntimeException {

  private static final long serialVersionUID = -5301679858832091177L;

  public JAXBInitializationException(String message, Throwable cause) {
    super(message, cause);
  }

}
