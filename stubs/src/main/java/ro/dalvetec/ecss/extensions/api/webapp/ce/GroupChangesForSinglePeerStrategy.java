package ro.dalvetec.ecss.extensions.api.webapp.ce;

/**
 * Stand-in for the editor engine's save strategy that makes one commit per peer (the engine is not
 * part of this code).
 */
public class GroupChangesForSinglePeerStrategy implements SaveStrategy {
}
