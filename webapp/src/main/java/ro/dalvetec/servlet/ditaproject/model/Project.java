/*
 * JAXB root binding for a project element that maps its include, context and deliverable children
 * into lists; unknown child elements and attributes are kept instead of being rejected.
 */
package ro.dalvetec.servlet.ditaproject.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@XmlRootElement(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class Project {

	/**
	 * The list starts empty, so a project without include elements gives the mapper an empty loop
	 * instead of a null.
	 */
	@Getter
	@Setter
	@XmlElement(name = "include")
	private List<Include> includes = new ArrayList<>();

	@Getter
	@Setter
	@XmlElement(name = "context")
	private List<Context> contexts = new ArrayList<>();

	@Getter
	@Setter
	@XmlElement(name = "deliverable")
	private List<Deliverable> deliverables = new ArrayList<>();

	/**
	 * Holds, as DOM elements, any child elements that are not mapped above.
	 */
	@Getter
	@Setter
	@XmlAnyElement
	private Element[] otherElements;

	/**
	 * Holds, keyed by qualified name, any attributes on the project element that are not otherwise
	 * mapped.
	 */
	@Getter
	@Setter
	@XmlAnyAttribute
	private Map<QName, Object> otherAttributes;
}
