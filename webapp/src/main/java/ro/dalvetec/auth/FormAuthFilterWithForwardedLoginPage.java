package ro.dalvetec.auth;

import ro.dalvetec.adminauth.userpassword.UserPasswordFormAuthFilter;

/**
 * Exposes `UserPasswordFormAuthFilter` under this name.
 */
public class FormAuthFilterWithForwardedLoginPage extends UserPasswordFormAuthFilter {}
