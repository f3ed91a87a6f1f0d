package ro.dalvetec.ecss.extensions.api.webapp.ce;

/**
 * Stand-in for the editor engine's exception (the engine is not part of this code): a local proxy
 * of a room hosted elsewhere could not be created.
 */
public class RoomProxyCouldNotBeCreatedException extends Exception {

  private static final long serialVersionUID = 1L;
}
