package ro.dalvetec.servlet.ditaproject.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.classloader.ClassLoaderUtil;
import ro.dalvetec.servlet.ditaproject.DitaProject;
import ro.dalvetec.servlet.ditaproject.DitaProjectMapper;
import ro.dalvetec.servlet.ditaproject.exceptions.JAXBInitializationException;
import ro.dalvetec.servlet.ditaproject.model.Include;
import ro.dalvetec.servlet.ditaproject.model.Project;

/**
 * Reads a project file and, recursively, every project it includes.
 */
public class DitaProjectMapperImpl implements DitaProjectMapper {

	private static final Logger log = LoggerFactory.getLogger(DitaProjectMapperImpl.class);

	/**
	 * Gather the project information in a XML DITA project.
	 */
	@Override
	public DitaProject read(URL projectURL) throws IOException {
		Map<Project, URL> allProjects = new LinkedHashMap<>();
		gatherProjects(projectURL, allProjects);
		return new DitaProjectImpl(allProjects);
	}

	/**
	 * Collects the project and all the includes in the given context.
	 *
	 * @param projectURL  The URL from which the current project is loaded.
	 * @param allProjects Map in which all the loaded projects are collected, with their URLs.
	 */
	private void gatherProjects(URL projectURL, Map<Project, URL> allProjects) throws IOException {
		gatherProjects(projectURL, allProjects, new HashSet<>());
	}

	/**
	 * Collects the project and all the includes in the given context.
	 *
	 * @param projectURL  The URL from which the current project is loaded.
	 * @param allProjects Map in which all the loaded projects are collected, with their URLs.
	 * @param ancestors   The URLs of the projects on the current include chain.
	 */
	private void gatherProjects(URL projectURL, Map<Project, URL> allProjects, Set<String> ancestors)
			throws IOException {
		// URLs are compared by their text, so two spellings of the same file count as different
		// projects.
		String projectKey = projectURL.toExternalForm();
		// Only the current include chain is tracked, so cycles are skipped, but a project reached
		// through two separate branches is loaded twice.
		if (!ancestors.add(projectKey)) {
			log.warn("Skipping cyclic include of project: " + projectKey);
			return;
		}
		try {
			Project currentProject = getDITAProject(projectURL);
			allProjects.put(currentProject, projectURL);
			// An absent include element leaves the field's empty default list, so this loop needs
			// no null check.
			List<Include> includedProjects = currentProject.getIncludes();
			// Visit the included projects in the order in which they are defined in
			// project file. Gather all project files recursively.
			for (Include included : includedProjects) {
				String ditaPrj = included.getDitaProjectHref();
				// If the project URL is relative, we compose the full url using the
				// currently loaded project url.
				try {
					// A relative href resolves against the including project's URL. A malformed
					// href is skipped with a warning. An IOException from an include aborts the
					// whole read.
					gatherProjects(new URL(projectURL, ditaPrj), allProjects, ancestors);
				} catch (MalformedURLException e) {
					log.warn(e.getMessage(), e);
				}
			}
		} finally {
			// Removed even on failure, so sibling branches can still load this project.
			ancestors.remove(projectKey);
		}
	}

	// The javax.xml.transform.TransformerFactory provider configuration file
	// which is replaced while the project file is read.
	private static final String SERVICE_TO_CHANGE = "META-INF/services/javax.xml.transform.TransformerFactory";
	/**
	 * Saxon is the TransformerFactory named in the replaced provider file.
	 */
	private static final String[] SERVICE_PREFERED_IMPLEMENTATION = { "net.sf.saxon.TransformerFactoryImpl" };

	/**
	 * Unmarshals one project file while the replacement context class loader is installed.
	 */
	private Project read(InputStream ditaProjectFileInputStream) {
		// Install a context class loader that resolves the
		// javax.xml.transform.TransformerFactory provider configuration file to
		// the preferred implementation instead of the one configured in the JVM.
		ClassLoader oldContextClassLoader = //
				ClassLoaderUtil.installContextClassLoader(new String[] { SERVICE_TO_CHANGE },
						SERVICE_PREFERED_IMPLEMENTATION);

		try {
			// A new JAXB context is created for every project file read.
			Unmarshaller jaxbUnmarshaller = JAXBContext.newInstance(Project.class).createUnmarshaller();
			// Parse without DTDs and external entities.
			XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(ditaProjectFileInputStream);
			return (Project) jaxbUnmarshaller.unmarshal(xmlStreamReader);
		} catch (JAXBException | XMLStreamException e) {
			// A parse error in a malformed project file also ends up here, wrapped under this
			// message.
			throw new JAXBInitializationException("Failed to create the JAXB context.", e);
		} finally {
			// Restores the thread's previous loader even when parsing throws.
			ClassLoaderUtil.uninstallContextClassLoader(oldContextClassLoader);
		}
	}

	private Project getDITAProject(URL projectURL) throws IOException {
		URLConnection connection = projectURL.openConnection();
		connection.connect();
		// The stream is closed after unmarshalling. Connection failures propagate as IOException.
		try (InputStream inputStream = connection.getInputStream()) {
			return read(inputStream);
		}
	}

}
