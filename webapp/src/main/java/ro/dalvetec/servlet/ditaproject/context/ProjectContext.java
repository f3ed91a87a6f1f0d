package ro.dalvetec.servlet.ditaproject.context;

import java.net.URL;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A context of a DITA project: its map and its DITAVAL filters, as written in the project file.
 */
@AllArgsConstructor
public class ProjectContext {

	/**
	 * The context id, may be null.
	 */
	@Getter
	private final String id;

	/**
	 * The context name.
	 */
	private final String name;

	/**
	 * The map location, relative to the project file.
	 */
	@Getter
	private final String input;

	/**
	 * The DITAVAL locations, relative to the project file; null when there are none.
	 */
	@Getter
	private final List<String> ditavals;

	/**
	 * The URL of the project file that defines the context.
	 */
	@Getter
	private final URL projectURL;
}
