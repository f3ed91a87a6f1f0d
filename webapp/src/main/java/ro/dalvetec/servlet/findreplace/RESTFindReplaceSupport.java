package ro.dalvetec.servlet.findreplace;

/**
 * REST resource registered in the REST application; it has no endpoint yet.
 */
public class RESTFindReplaceSupport {
}
