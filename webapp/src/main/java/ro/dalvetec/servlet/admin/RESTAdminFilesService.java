package ro.dalvetec.servlet.admin;

/**
 * REST resource registered in the REST application; it has no endpoint yet.
 */
public class RESTAdminFilesService {
}
