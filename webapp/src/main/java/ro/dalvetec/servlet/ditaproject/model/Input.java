package ro.dalvetec.servlet.ditaproject.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class Input {

	/**
	 * Ditamap path, resolved against the URL of the project file that holds it.
	 */
	@XmlAttribute(name = "href")
	@Getter
	private String ditamap;

}
