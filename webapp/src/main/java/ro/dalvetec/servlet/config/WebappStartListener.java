package ro.dalvetec.servlet.config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;

import org.apache.shiro.web.env.EnvironmentLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.adminauth.userpassword.UserPasswordAdminRealm;
import ro.dalvetec.ecss.extensions.api.webapp.WebappAuthorDocumentFactory;
import ro.dalvetec.ecss.extensions.api.webapp.access.InternalWebappPluginWorkspace;
import ro.dalvetec.ecss.extensions.api.webapp.ce.RoomsManager;
import ro.dalvetec.exml.options.Options;
import ro.dalvetec.exml.workspace.api.PluginWorkspaceProvider;
import ro.dalvetec.servlet.ServletDocumentModelCache;
import ro.dalvetec.servlet.admin.RESTAdminOptions;
import ro.dalvetec.servlet.collaboration.CollaborationRoom;
import ro.dalvetec.servlet.collaboration.PeerWebSocketEndpoint;
import ro.dalvetec.servlet.collaboration.RoomsManagerWrapper;
import ro.dalvetec.servlet.datastore.guava.GuavaDatastoreFactory;
import ro.dalvetec.servlet.monitoring.ActiveWebSocketsGauge;
import ro.dalvetec.servlet.state.MemorySessionStore;
import ro.dalvetec.util.editorvars.EditorVariables;

/**
 * The start of the web application, declared first in <code>web.xml</code>: it chooses the data
 * folder, reads the options kept there, points the admin users realm at the users file there,
 * places the frameworks folder in it and installs the plugin workspace with the webapp's own
 * services. It loads the plugins and frameworks found in the data folder and puts the gauge of
 * open WebSockets in the context. It has the engine's room manager make the webapp's rooms, puts
 * the rooms in the context and serves the WebSockets of the rooms' peers. Last, it creates the
 * admin settings pages, which register their defaults in the options.
 */
public class WebappStartListener implements ServletContextListener {
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(WebappStartListener.class);

  /**
   * The setting (context init-param, else system property) that names the data folder.
   */
  public static final String DATA_DIR_SETTING = "webapp.data.dir";

  /**
   * The setting (context init-param, else system property) that names the Shiro configuration to
   * use instead of <code>/WEB-INF/shiro.ini</code>, such as <code>/WEB-INF/shiro-oidc.ini</code>.
   */
  public static final String SHIRO_INI_SETTING = "webapp.shiro.ini";

  /**
   * The setting (context init-param, else system property) that gives how many seconds a peer
   * whose WebSocket closed keeps its place in its room (five minutes when it is not set).
   */
  public static final String PEER_GRACE_PERIOD_SETTING = "webapp.peer.grace.seconds";

  /**
   * The context attribute that holds the data folder (a {@link File}).
   */
  public static final String DATA_DIR_ATTRIBUTE = "OXYGEN_WEBAPP_DATA_DIR";

  /**
   * The name of the admin users file in the data folder.
   */
  public static final String USERS_FILE_NAME = "users.properties";

  @Override
  public void contextInitialized(ServletContextEvent event) {
    ServletContext context = event.getServletContext();
    File dataDir = getDataDir(context);
    dataDir.mkdirs();
    context.setAttribute(DATA_DIR_ATTRIBUTE, dataDir);
    log.info("Data folder: {}", dataDir);
    String shiroIni = getSetting(context, SHIRO_INI_SETTING);
    if (shiroIni != null) {
      context.setInitParameter(EnvironmentLoader.CONFIG_LOCATIONS_PARAM, shiroIni);
    }
    try {
      Options.getInstance().setOptionsFile(new File(dataDir, Options.FILE_NAME));
      // The admin users (none at first), read by the users realm that Shiro builds next.
      File usersFile = new File(dataDir, USERS_FILE_NAME);
      usersFile.createNewFile();
      UserPasswordAdminRealm.setDefaultUserFileLocation("file:" + usersFile.getAbsolutePath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }

    EditorVariables.setFrameworksDir(new File(dataDir, "frameworks"));
    WebappAuthorDocumentFactory.loadPlugins(new File(dataDir, "plugins"));
    WebappAuthorDocumentFactory.loadFrameworks(EditorVariables.getFrameworksDir());
    context.setAttribute(ActiveWebSocketsGauge.class.getName(), new ActiveWebSocketsGauge());

    InternalWebappPluginWorkspace workspace = new InternalWebappPluginWorkspace();
    workspace.setSessionStore(new MemorySessionStore(SessionInvalidator.getOrCreate(context)));
    PluginWorkspaceProvider.setPluginWorkspace(workspace);

    // The document store, built from the context parameters.
    Map<String, String> initParams = new HashMap<>();
    for (String name : Collections.list(context.getInitParameterNames())) {
      initParams.put(name, context.getInitParameter(name));
    }
    ServletDocumentModelCache.getInstance().init(new GuavaDatastoreFactory(initParams));

    RoomsManager.INSTANCE.setRoomFactory(CollaborationRoom::new);
    context.setAttribute(RoomsManagerWrapper.class.getName(), RoomsManagerWrapper.getInstance());
    String gracePeriod = getSetting(context, PEER_GRACE_PERIOD_SETTING);
    PeerWebSocketEndpoint.deploy(context, gracePeriod == null ? null : Duration.ofSeconds(Long.parseLong(gracePeriod)));

    // The admin settings pages register their defaults in the options.
    try {
      RESTAdminOptions.createPages(context);
    } catch (ServletException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @param context The servlet context.
   *
   * @return The data folder: the setting's value, or a folder under the temporary folder.
   */
  private static File getDataDir(ServletContext context) {
    String dataDir = getSetting(context, DATA_DIR_SETTING);
    if (dataDir == null) {
      return new File(System.getProperty("java.io.tmpdir"), "webapp-data");
    }
    return new File(dataDir);
  }

  /**
   * @param context The servlet context.
   * @param name The setting's name.
   *
   * @return The context init-param of that name, else the system property, else <code>null</code>.
   */
  private static String getSetting(ServletContext context, String name) {
    String value = context.getInitParameter(name);
    return value != null ? value : System.getProperty(name);
  }
}
