/**
 * Binds all model classes to the project namespace, with qualified element names.
 */
@XmlSchema(namespace = "https://www.dita-ot.org/project", elementFormDefault = XmlNsForm.QUALIFIED)
package ro.dalvetec.servlet.ditaproject.model;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
