package ro.dalvetec.ecss.extensions.api.webapp.ce;

/**
 * Stand-in for the editor engine's strategy of saving a room's document (the engine is not part of
 * this code): how the peers' changes are grouped into commits.
 */
public interface SaveStrategy {
}
