/*
 * Turns the loaded project files into one list of contexts and resolves a context id to the URL of
 * its DITA map or ditaval. getAllContexts builds that list on its first call from each project's
 * context elements plus the deliverable contexts that carry an id, and tags each context with the
 * URL of the project file it came from. getMapUrl and getDitavalUrl look the id up in that cached
 * list and resolve the relative href against the tagged URL. Lookups yield null for a null or
 * unknown id, a missing href, or a malformed URL, which is logged.
 */
package ro.dalvetec.servlet.ditaproject.impl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.servlet.ditaproject.DitaProject;
import ro.dalvetec.servlet.ditaproject.context.ProjectContext;
import ro.dalvetec.servlet.ditaproject.model.Context;
import ro.dalvetec.servlet.ditaproject.model.Deliverable;
import ro.dalvetec.servlet.ditaproject.model.Ditaval;
import ro.dalvetec.servlet.ditaproject.model.Profile;
import ro.dalvetec.servlet.ditaproject.model.Project;

/**
 * A class which represents a DITA project. The DITA project is presented as
 * the contexts of the main project and of all its included projects.
 */
class DitaProjectImpl implements DitaProject {

	private static final Logger log = LoggerFactory.getLogger(DitaProjectImpl.class);

	/**
	 * All owned and included projects, including the main project, with the URLs they are read from.
	 */
	private final Map<Project, URL> projects;

	/**
	 * The context properties found in this project. Includes the DITA maps and
	 * the ditavals
	 */
	private List<ProjectContext> contexts;

	public DitaProjectImpl(Map<Project, URL> allProjects) {
		projects = allProjects;
	}

	@Override
	public List<ProjectContext> getAllContexts() {
		// The list is built once and cached, so later calls return the same list; its order
		// follows the map's iteration order, which is insertion order when the mapper passes a
		// LinkedHashMap.
		if (contexts == null) {
			contexts = new ArrayList<>();
			for (Map.Entry<Project, URL> project : projects.entrySet()) {
				contexts.addAll(getAllContexts(project.getKey(), project.getValue()));
			}
		}
		return contexts;
	}

	private List<ProjectContext> getAllContexts(Project project, URL projectURL) {
		List<Context> contexts = project.getContexts();
		if (contexts == null) {
			contexts = new ArrayList<>();
		}
		// Deliverable contexts are appended to the project's own context list, so this must run
		// only once per project; the cache in getAllContexts ensures that.
		collectContextsDefinedInDeliverables(project, contexts);
		List<ProjectContext> response = contexts.stream() //
				.map(c -> {
					String input = c.getInput().getDitamap();
					List<String> ditavals = null;
					Profile profile = c.getProfile();
					if (profile != null) {
						List<Ditaval> ditavalElements = profile.getDitavals();
						if (ditavalElements != null) {
							ditavals = ditavalElements.stream().map(Ditaval::getHref).collect(Collectors.toList());
						}
					}
					return new ProjectContext(c.getId(), c.getName(), input, ditavals, projectURL);
				}) //
				.collect(Collectors.toList());
		return Collections.unmodifiableList(response);
	}

	private void collectContextsDefinedInDeliverables(Project project, List<Context> contexts) {
		List<Deliverable> deliverables = project.getDeliverables();
		if (deliverables != null) {
			for (Deliverable deliverable : deliverables) {
				Context context = deliverable.getContext();
				// Deliverable contexts without an id are skipped, since lookups match on id.
				if (context.getId() != null) {
					contexts.add(context);
				}
			}
		}
	}

	private ProjectContext getProjectContext(String ditaProjectContextId) {
		// The first match wins, so a duplicated id resolves to the context from the earliest
		// project in the list.
		return ditaProjectContextId == null ? null
				: getAllContexts().stream() //
						.filter(ctx -> ditaProjectContextId.equals(ctx.getId())) //
						.findFirst() //
						.orElse(null);
	}

	@Override
	public URL getMapUrl(String ditaProjectContextId) {
		URL mapURL = null;
		ProjectContext projectContext = getProjectContext(ditaProjectContextId);
		String inputRelativeLocation = projectContext == null ? null : projectContext.getInput();
		try {
			mapURL = inputRelativeLocation == null ? null : new URL(projectContext.getProjectURL(), inputRelativeLocation);
		} catch (MalformedURLException e) {
			log.warn(e.getMessage(), e);
		}
		return mapURL;
	}

	@Override
	public URL getDitavalUrl(String ditaProjectContextId) {
		URL ditavalURL = null;
		ProjectContext projectContext = getProjectContext(ditaProjectContextId);
		List<String> ditavals = projectContext == null ? null : projectContext.getDitavals();
		// We expect only one ditaval to be bound to the context.
		String ditavalURLStr = ditavals == null || ditavals.size() == 0 ? null : ditavals.get(0);
		try {
			// Only the first listed ditaval is resolved; a null or empty list gives null.
			ditavalURL = ditavalURLStr == null ? null : new URL(projectContext.getProjectURL(), ditavalURLStr);
		} catch (MalformedURLException e) {
			log.warn(e.getMessage(), e);
		}
		return ditavalURL;
	}

}
