package ro.dalvetec.servlet.files;

/**
 * REST resource registered in the REST application; it has no endpoint yet.
 */
public class RESTFileService {
}
