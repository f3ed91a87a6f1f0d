package ro.dalvetec.servlet.review;

/**
 * REST resource registered in the REST application; it has no endpoint yet.
 */
public class RESTReviewController {
}
