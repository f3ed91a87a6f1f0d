package ro.dalvetec.servlet.validation;

/**
 * REST resource registered in the REST application; it has no endpoint yet.
 */
public class RESTQuickFix {
}
