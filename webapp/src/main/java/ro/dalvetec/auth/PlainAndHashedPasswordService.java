package ro.dalvetec.auth;

/**
 * Exposes `ro.dalvetec.adminauth.userpassword.PlainAndHashedPasswordService` under this name.
 */
public class PlainAndHashedPasswordService extends ro.dalvetec.adminauth.userpassword.PlainAndHashedPasswordService {}
