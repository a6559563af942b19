/*
 * One entry of a ShowStandardCodes list: a Code string and its Description. It has no root
 * element, so it only appears nested.
 */
package _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StandardCode", namespace = "http://www.starstandard.org/STAR/5", propOrder = {"code", "description"})
public class StandardCode {

	// The propOrder in the XmlType annotation writes Code before Description. If either field is
	// null, its element is left out.
	@XmlElement(name = "Code")
	protected String code;
	@XmlElement(name = "Description")
	protected String description;

	public String getCode() {
		return code;
	}

	public void setCode(String value) {
		this.code = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}
}
