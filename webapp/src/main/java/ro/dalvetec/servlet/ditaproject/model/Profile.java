/*
 * JAXB binding for a profile element that holds its ditaval children; the list has no initializer
 * and can be null, which DitaProjectImpl checks.
 */
package ro.dalvetec.servlet.ditaproject.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class Profile {

	@Getter
	@XmlElement(name = "ditaval")
	private List<Ditaval> ditavals;
}
