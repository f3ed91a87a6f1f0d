package ro.dalvetec.auth;

import ro.dalvetec.adminauth.userpassword.UserPasswordAdminRealm;

/**
 * Exposes `UserPasswordAdminRealm` under this name.
 */
public class PropertiesRealmWithDefaultUsersFile extends UserPasswordAdminRealm {}
