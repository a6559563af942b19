/*
 * One entry of a vehicle's option list, pairing an option code with its long description; both are
 * strings, bound by field, with the code written first.
 */
package _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VehicleOption", propOrder = {"codeField", "longDescriptionField"})
public class VehicleOption {

	// JAXB reads and writes these fields directly, so it never calls the setters, and logic added
	// to a setter would be bypassed during unmarshalling.
	@XmlElement(name = "codeField")
	protected String codeField;
	@XmlElement(name = "longDescriptionField")
	protected String longDescriptionField;

	public String getCodeField() {
		return codeField;
	}

	public void setCodeField(String value) {
		this.codeField = value;
	}

	public String getLongDescriptionField() {
		return longDescriptionField;
	}

	public void setLongDescriptionField(String value) {
		this.longDescriptionField = value;
	}
}
