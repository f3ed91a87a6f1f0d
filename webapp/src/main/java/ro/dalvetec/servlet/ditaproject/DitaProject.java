/*
 * Lists a project's contexts and resolves a context id to its map and ditaval URLs.
 */
package ro.dalvetec.servlet.ditaproject;

import java.net.URL;
import java.util.List;

import ro.dalvetec.servlet.ditaproject.context.ProjectContext;

public interface DitaProject {

  List<ProjectContext> getAllContexts();

  URL getMapUrl(String ditaProjectContextId);

  URL getDitavalUrl(String ditaProjectContextId);
}
