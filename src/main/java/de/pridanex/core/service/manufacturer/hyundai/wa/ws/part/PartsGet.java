/*
 * Holds the search criteria of a parts query as plain strings: part number, description, model and
 * VIN. It is sent inside PartsGetRequest after the TransactionHeader.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.part;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A criterion left null is omitted from the XML, and nothing here requires any of the four to be
 * set or checks their format.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartsGet", propOrder = { "partNumber", "partDescription", "model", "vIN" })
public class PartsGet {

	@XmlElement(name = "PartNumber")
	protected String partNumber;

	@XmlElement(name = "PartDescription")
	protected String partDescription;

	@XmlElement(name = "Model")
	protected String model;

	@XmlElement(name = "VIN")
	protected String vIN;

	public String getPartNumber() {
		
		return partNumber;
	}

	public void setPartNumber(String value) {
		
		this.partNumber = value;
	}

	public String getPartDescription() {
		
		return partDescription;
	}

	public void setPartDescription(String value) {
		
		this.partDescription = value;
	}

	public String getModel() {
		
		return model;
	}

	public void setModel(String value) {
		
		this.model = value;
	}

	public String getVIN() {
		
		return vIN;
	}

	public void setVIN(String value) {
		
		this.vIN = value;
	}
}
