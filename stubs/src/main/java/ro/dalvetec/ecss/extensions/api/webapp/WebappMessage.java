package ro.dalvetec.ecss.extensions.api.webapp;

/**
 * Stand-in for the editor engine's message to show to a web user (the engine is not part of this
 * code).
 */
public class WebappMessage {
}
