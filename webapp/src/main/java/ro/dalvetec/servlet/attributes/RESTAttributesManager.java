package ro.dalvetec.servlet.attributes;

/**
 * REST resource registered in the REST application; it has no endpoint yet.
 */
public class RESTAttributesManager {
}
