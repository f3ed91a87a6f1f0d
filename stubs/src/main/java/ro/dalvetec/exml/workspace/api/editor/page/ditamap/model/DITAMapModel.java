package ro.dalvetec.exml.workspace.api.editor.page.ditamap.model;

import java.net.URL;

import ro.dalvetec.ecss.dita.ContextKeyManager;
import ro.dalvetec.ecss.extensions.api.AuthorDocumentController;

/**
 * Stand-in for the editor engine's loaded DITA map (the engine is not part of this code): the map
 * document with the content of the maps it references, its keys and the DITAVAL filter applied.
 */
public class DITAMapModel {

  private final URL url;
  private final URL ditavalUrl;
  private final AuthorDocumentController controller;
  private final ContextKeyManager keysManager;

  /**
   * Constructor.
   *
   * @param url The map URL.
   * @param ditavalUrl The DITAVAL filter applied, <code>null</code> for none.
   * @param controller The controller of the map document.
   * @param keysManager The keys of the map.
   */
  public DITAMapModel(URL url, URL ditavalUrl, AuthorDocumentController controller, ContextKeyManager keysManager) {
    this.url = url;
    this.ditavalUrl = ditavalUrl;
    this.controller = controller;
    this.keysManager = keysManager;
  }

  /**
   * @return The map URL.
   */
  public URL getUrl() {
    return url;
  }

  /**
   * @return The DITAVAL filter applied, <code>null</code> for none.
   */
  public URL getDitavalUrl() {
    return ditavalUrl;
  }

  /**
   * @return The controller of the map document.
   */
  public AuthorDocumentController getController() {
    return controller;
  }

  /**
   * @return The keys of the map.
   */
  public ContextKeyManager getKeysManager() {
    return keysManager;
  }
}
