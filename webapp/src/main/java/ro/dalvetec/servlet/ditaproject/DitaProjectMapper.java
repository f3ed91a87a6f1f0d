/*
 * Reads a project from a URL; the static factory returns the XML-backed mapper implementation.
 */
package ro.dalvetec.servlet.ditaproject;

import java.io.IOException;
import java.net.URL;

import ro.dalvetec.servlet.ditaproject.impl.DitaProjectMapperImpl;

public interface DitaProjectMapper {

	DitaProject read(URL projectURL) throws IOException;

	static DitaProjectMapper createXmlDitaProjectMapper() {
		return new DitaProjectMapperImpl();
	}

}
