/*
 * Root element GetStandardCodes in the STAR/5 namespace, a request whose only content is a single
 * CodeType string. It can travel as the element of a Content entry.
 */
package _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetStandardCodes", namespace = "http://www.starstandard.org/STAR/5", propOrder = {"codeType"})
@XmlRootElement(name = "GetStandardCodes", namespace = "http://www.starstandard.org/STAR/5")
public class GetStandardCodes {

	// Marshalled as the CodeType element. If the field is left null, JAXB writes no CodeType
	// element at all.
	@XmlElement(name = "CodeType")
	protected String codeType;

	public String getCodeType() {
		return codeType;
	}

	public void setCodeType(String value) {
		this.codeType = value;
	}
}
