package ro.dalvetec.ecss.extensions.api.webapp.ce;

/**
 * Stand-in for the editor engine's save strategy that makes one commit for the changes of all
 * peers (the engine is not part of this code).
 */
public class GroupChangesForMultiplePeersStrategy implements SaveStrategy {
}
