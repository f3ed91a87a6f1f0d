package ro.dalvetec.auth;

/**
 * Exposes `ro.dalvetec.servlet.config.RouteIdAwareSimpleCookie` under this name.
 */
public class RouteIdAwareSimpleCookie extends ro.dalvetec.servlet.config.RouteIdAwareSimpleCookie {}
