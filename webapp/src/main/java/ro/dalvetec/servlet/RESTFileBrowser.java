package ro.dalvetec.servlet;

/**
 * REST resource registered in the REST application; it has no endpoint yet.
 */
public class RESTFileBrowser {
}
