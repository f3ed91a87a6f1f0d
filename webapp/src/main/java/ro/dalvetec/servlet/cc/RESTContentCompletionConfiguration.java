package ro.dalvetec.servlet.cc;

/**
 * REST resource registered in the REST application; it has no endpoint yet.
 */
public class RESTContentCompletionConfiguration {
}
