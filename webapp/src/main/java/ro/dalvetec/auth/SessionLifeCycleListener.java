package ro.dalvetec.auth;

/**
 * Exposes `ro.dalvetec.servlet.config.SessionLifeCycleListener` under this name.
 */
public class SessionLifeCycleListener extends ro.dalvetec.servlet.config.SessionLifeCycleListener {}
