package ro.dalvetec.auth;

/**
 * Exposes `ro.dalvetec.adminauth.userpassword.PlainHashFormatFactory` under this name.
 */
public class PlainHashFormatFactory extends ro.dalvetec.adminauth.userpassword.PlainHashFormatFactory {}
