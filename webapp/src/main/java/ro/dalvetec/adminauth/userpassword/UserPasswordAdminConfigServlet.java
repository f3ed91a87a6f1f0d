/*
 * Lets the first administrator be created over HTTP while no user holds the admin role. A setup
 * password is fixed at construction: it comes from a system property, then an environment
 * variable, or else is generated with SecureRandom, and init prints it in a banner. doPost checks
 * that password and writes the users file named by the realm's resource path with one admin user,
 * whose password is SHA-256 hashed in Shiro1 crypt form. It then reloads the realm and logs the
 * user in. The realm comes from the Shiro IniWebEnvironment stored in the servlet context, so that
 * environment must already be loaded.
 */
package ro.dalvetec.adminauth.userpassword;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Random;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.crypto.SecureRandomNumberGenerator;
import org.apache.shiro.crypto.hash.SimpleHash;
import org.apache.shiro.crypto.hash.format.DefaultHashFormatFactory;
import org.apache.shiro.crypto.hash.format.HashFormat;
import org.apache.shiro.crypto.hash.format.Shiro1CryptFormat;
import org.apache.shiro.lang.util.ByteSource;
import org.apache.shiro.web.env.EnvironmentLoader;
import org.apache.shiro.web.env.IniWebEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.adminauth.AdminAuthUtil;

public class UserPasswordAdminConfigServlet extends HttpServlet {

  private static final Logger log = LoggerFactory.getLogger(UserPasswordAdminConfigServlet.class);

  /**
   * Twenty characters from the 62-symbol alphabet give about 119 bits of randomness (20 × log2 62
   * ≈ 20 × 5.95).
   */
  public final static int GENERATED_ADMIN_SETUP_PASSWORD_LENGTH = 20;
  private final static String GENERATED_ADMIN_SETUP_PASSWORD_CHARACTERS =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  public final static String ENVIRONMENT_VARIABLE_ADMIN_SETUP_PASSWORD = "OXYGEN_ADMIN_SETUP_PASSWORD";
  public final static String SYSTEM_PROPERTY_ADMIN_SETUP_PASSWORD      = "oxygen.admin.setup.password";
  
  /**
   * The SHA-256 iterations of a stored password (the count of Shiro 1's password service), so that
   * guessing it from the users file is slow; the Shiro1 crypt format keeps the count.
   */
  private final static int PASSWORD_HASH_ITERATIONS = 500000;

  private static final long serialVersionUID = 1L;
  /**
   * Fixed for the servlet's lifetime. It is null only when neither source supplied a value and no
   * SecureRandom generator was available.
   */
  private final String adminSetupPassword;
  
  
  public UserPasswordAdminConfigServlet() {
    // A value that is empty after trimming counts as absent, so "   " also triggers generation.
    String inititalAdminSetupPassword = getAdminSetupPassword();
    if(inititalAdminSetupPassword != null && !inititalAdminSetupPassword.isEmpty()) {
      this.adminSetupPassword = inititalAdminSetupPassword;
    } else {
      this.adminSetupPassword = generateAdminSetupPassword(GENERATED_ADMIN_SETUP_PASSWORD_LENGTH);
    }
  }

  
  /**
   * Retrieves the Admin Setup Password from a system property if it's set or the OXYGEN_ADMIN_SETUP_PASSWORD
   * environment variable.
   * 
   * @return The Admin Setup Password or <code>null</code> if it was not provided.
   */
  public String getAdminSetupPassword() {
    String initialAdminSetupPassword = System.getProperty(SYSTEM_PROPERTY_ADMIN_SETUP_PASSWORD);
    // The system property wins, and the environment variable is read only when the property is
    // missing or empty. The result is trimmed, so " abc " becomes "abc".
    if(initialAdminSetupPassword == null || initialAdminSetupPassword.isEmpty()) {
      initialAdminSetupPassword = System.getenv(ENVIRONMENT_VARIABLE_ADMIN_SETUP_PASSWORD);
    }
    return initialAdminSetupPassword != null ? initialAdminSetupPassword.trim() : null;
  }


  @Override
  public void init() throws ServletException {
    // The password is announced only while the admin page is enabled and no admin user exists.
    // After that, init logs nothing.
    if(isUserPasswordAdminConfigEnabled(getServletContext())) {
      if(this.adminSetupPassword != null) {
        final String setupMessage = "To setup the Administrator account use this Admin Setup Password: " + this.adminSetupPassword; 
        logInfoWithBanner(setupMessage);
      } else {
        final String message = "Could not generate an Admin Setup Password. You can set it using the " + ENVIRONMENT_VARIABLE_ADMIN_SETUP_PASSWORD + " environment variable or by passing the oxygen.admin.setup.password system property";
        getServletContext().log(message);
        log.warn(message);
      }
    }
  }

  
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
    // Every request must carry the exact setup password. A missing parameter, a mismatch or no
    // setup password at all gives 401 before any other parameter is read.
    if(this.adminSetupPassword == null || req.getParameter("setupPassword") == null || ! req.getParameter("setupPassword").equals(this.adminSetupPassword)) {
      resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }

    String username = req.getParameter("username").trim();
    String password = req.getParameter("password");
    ServletContext context = req.getServletContext();

    // Checked again on each request, so once an admin exists this path answers 404 and never
    // rewrites the file.
    if (isUserPasswordAdminConfigEnabled(context)) {

      UserPasswordAdminRealm realm = getUserPasswordAdminRealm(context);
      // The resource path is expected to start with "file:". For "file:/data/users.properties" the
      // substring yields "/data/users.properties".
      File configFile = new File(realm.getResourcePath().substring("file:".length()));
      String hashedPassword = hashPassword(password);

      // The file is rebuilt from just two entries, so earlier content is replaced. The entries are
      // user.<username> mapped to the hash followed by ", admin", and role.admin mapped to "*".
      Properties props = new Properties();
      props.setProperty("user." + username, hashedPassword + ", admin");
      props.setProperty("role.admin", "*");
      try (FileOutputStream fos = new FileOutputStream(configFile)) {
        String comments = 
              "Defining the admin user.\n" +
              "   user.USERNAME = PASSWORD,ROLE";
            
        // The order matters: the realm is reloaded only after the file is stored, so the following
        // login with the raw password is checked against the new hashed entry.
        props.store(fos, comments);

        // Reload realm
        realm.run();

        // Login
        SecurityUtils.getSubject().login(new UsernamePasswordToken(username, password));
        resp.setStatus(HttpServletResponse.SC_OK);
      } catch (IOException e) {
        // Only I/O failures become a 500 with the error message in the body. If writing that body
        // also fails, it is just logged at debug level.
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        try {
          IOUtils.write("Failed to create the users configuration file due to error :" + e.getMessage(), resp.getOutputStream(),
              StandardCharsets.UTF_8);
        } catch (IOException e1) {
          log.debug("Failed to configure the admin user due to " + e1.getMessage());
        }
      }
    } else {
      log.debug("The admin user configuration page is currently disabled");
      resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
  }


  private boolean isUserPasswordAdminConfigEnabled(ServletContext context) {
    UserPasswordAdminRealm realm = getUserPasswordAdminRealm(context);
    // Enabled only when the admin page switch is on, the realm exists, and no account in it has
    // the admin role.
    return AdminAuthUtil.isAdminPageEnabled() && realm != null && ! realm.areAdminUsersConfigured();
  }

  
  private UserPasswordAdminRealm getUserPasswordAdminRealm(ServletContext context) {
    // Fetches the realm by the USERS_FILE_REALM name from the loaded Shiro environment; the cast
    // requires an IniWebEnvironment.
    IniWebEnvironment environment = (IniWebEnvironment) context.getAttribute(EnvironmentLoader.ENVIRONMENT_ATTRIBUTE_KEY);
    return environment.getObject(UserPasswordAdminNotConfigFilter.USERS_FILE_REALM,
        UserPasswordAdminRealm.class);
  }
  
  
  private String hashPassword(String password) {
    SecureRandomNumberGenerator generator = new SecureRandomNumberGenerator();
    // Each call uses a fresh 32-byte salt, so hashing the same password twice gives different
    // strings.
    ByteSource salt = generator.nextBytes(32);
    SimpleHash hash = new SimpleHash("SHA-256", password.toCharArray(), salt, PASSWORD_HASH_ITERATIONS);

    DefaultHashFormatFactory hashFactory = new DefaultHashFormatFactory();
    // The Shiro1 crypt format keeps algorithm name, iteration count, Base64 salt and Base64 hash
    // in one "$"-separated string, so verification can recover every parameter from the stored
    // value.
    HashFormat format = hashFactory.getInstance(Shiro1CryptFormat.class.getName());
    return format.format(hash);
  }
  
  
  private String generateAdminSetupPassword(int length) {
    Random random = getRandom();
    // Without a generator the setup password stays null, and init then logs how to supply one.
    if(random == null) {
      return null;
    }
    StringBuilder result = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      // Each character is drawn from the 62-symbol alphabet, since nextInt(62) returns 0 to 61.
      result.append(GENERATED_ADMIN_SETUP_PASSWORD_CHARACTERS.charAt(random.nextInt(GENERATED_ADMIN_SETUP_PASSWORD_CHARACTERS.length())));
    }
    return result.toString();
  }
  
  
  /**
   * A missing SHA1PRNG algorithm yields null rather than an exception.
   */
  private Random getRandom() {
    Random result = null;
    try {
      // Left self-seeded, an explicit time seed would make the output predictable.
      result = SecureRandom.getInstance("SHA1PRNG");
    } catch (NoSuchAlgorithmException e) {
      // Ignore, no generator available
    }
    return result;
  }
  
  
  private void logInfoWithBanner(String message) {
    // The banner width is the message length plus 4 for the "* " and " *" borders, so a
    // 10-character message gets 14 stars above and below.
    String banner = "*".repeat(4 + message.length());
    String formattedMessage = "\n\n" + banner + "\n* " + message + " *\n" + banner + "\n";
    log.info(formattedMessage);
    // Written both to SLF4J and to the container log, so the password shows up in either place.
    getServletContext().log(formattedMessage);
  }
}
