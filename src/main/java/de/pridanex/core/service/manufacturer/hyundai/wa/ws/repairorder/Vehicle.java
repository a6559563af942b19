/*
 * Describes the vehicle in a repair order: DMSVehicleNo, VIN, licence plate, model name and code,
 * colour, engine number, delivery date, last mileage and a list of additional fields. Most values
 * are strings, including DateDelivered, so no date parsing or checking happens here. LastMileage
 * is the only numeric field. JAXB binds the fields directly in propOrder order, and the accessors
 * only copy references.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Vehicle", propOrder = { "dMSVehicleNo", "vIN", "licensePlateNo", "modelName", "modelCode", "color", "engineNo", "dateDelivered", "lastMileage", "additionalFields" })
public class Vehicle {

	@XmlElement(name = "DMSVehicleNo")
	protected String dMSVehicleNo;

	@XmlElement(name = "VIN")
	protected String vIN;

	@XmlElement(name = "LicensePlateNo")
	protected String licensePlateNo;

	@XmlElement(name = "ModelName")
	protected String modelName;

	@XmlElement(name = "ModelCode")
	protected String modelCode;

	@XmlElement(name = "Color")
	protected String color;

	@XmlElement(name = "EngineNo")
	protected String engineNo;

	// Unlike the timestamps on RepairOrder, this is a String, so its format is whatever the
	// service sends or the caller sets.
	@XmlElement(name = "DateDelivered")
	protected String dateDelivered;

	// A BigDecimal like RepairOrder.inMileage. The two are separate values, and nothing here keeps
	// them in step.
	@XmlElement(name = "LastMileage")
	protected BigDecimal lastMileage;

	// A null wrapper omits AdditionalFields, while a non-null empty one still writes the element.
	@XmlElement(name = "AdditionalFields")
	protected ArrayOfAdditionalField additionalFields;

	public String getDMSVehicleNo() {
		
		return dMSVehicleNo;
	}

	public void setDMSVehicleNo(String value) {
		
		this.dMSVehicleNo = value;
	}

	public String getVIN() {
		
		return vIN;
	}

	public void setVIN(String value) {
		
		this.vIN = value;
	}

	public String getLicensePlateNo() {
		
		return licensePlateNo;
	}

	public void setLicensePlateNo(String value) {
		
		this.licensePlateNo = value;
	}

	public String getModelName() {
		
		return modelName;
	}

	public void setModelName(String value) {
		
		this.modelName = value;
	}

	public String getModelCode() {
		
		return modelCode;
	}

	public void setModelCode(String value) {
		
		this.modelCode = value;
	}

	public String getColor() {
		
		return color;
	}

	public void setColor(String value) {
		
		this.color = value;
	}

	public String getEngineNo() {
		
		return engineNo;
	}

	public void setEngineNo(String value) {
		
		this.engineNo = value;
	}

	public String getDateDelivered() {
		
		return dateDelivered;
	}

	public void setDateDelivered(String value) {
		
		this.dateDelivered = value;
	}

	public BigDecimal getLastMileage() {
		
		return lastMileage;
	}

	public void setLastMileage(BigDecimal value) {
		
		this.lastMileage = value;
	}

	public ArrayOfAdditionalField getAdditionalFields() {
		
		return additionalFields;
	}

	public void setAdditionalFields(ArrayOfAdditionalField value) {
		
		this.additionalFields = value;
	}
}
