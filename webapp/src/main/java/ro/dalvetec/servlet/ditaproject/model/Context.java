package ro.dalvetec.servlet.ditaproject.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class Context {

	@XmlAttribute
	@Getter
	private String id;

	@XmlAttribute
	@Getter
	private String name;

	/**
	 * The map of the context; null when the element is absent.
	 */
	@XmlElement
	@Getter
	private Input input;

	/**
	 * The DITAVAL filters of the context; null when the element is absent.
	 */
	@XmlElement
	@Getter
	private Profile profile;
}
