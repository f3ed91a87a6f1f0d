package ro.dalvetec.ecss.extensions.api.webapp.plugin;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stand-in for the editor engine's registry of the user contexts that go with document URLs (the
 * engine is not part of this code): the engine opens a URL on behalf of the user whose context was
 * set for it.
 */
public class URLStreamHandlerWithContextUtil {

  private static final URLStreamHandlerWithContextUtil INSTANCE = new URLStreamHandlerWithContextUtil();

  /**
   * @return The registry.
   */
  public static URLStreamHandlerWithContextUtil getInstance() {
    return INSTANCE;
  }

  /**
   * @param userContext The user context.
   * @param url The URL opened on the user's behalf.
   *
   * @throws MalformedURLException When the URL cannot take a context.
   */
  public void setUserContext(UserContext userContext, URL url) throws MalformedURLException {
    // The stand-in opens URLs without a user context.
  }

  /**
   * Gives a URL the user context of another.
   *
   * @param from A URL with a user context.
   * @param to The URL that gets the same user context.
   */
  public void copyContextId(URL from, URL to) {
    // The stand-in opens URLs without a user context.
  }
}
