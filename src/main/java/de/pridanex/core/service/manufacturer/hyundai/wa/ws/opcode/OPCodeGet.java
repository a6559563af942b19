/*
 * JAXB binding of the OPCodeGet element a request sends: seven string criteria, namely OPCode,
 * OPDescription, ModelCode, CustomerID, VehicleID, DMSAppointmentNo and DMSRepairOrderNo. Each has
 * a plain getter and setter, and the instance is placed into an OPCodeGetRequest beside its
 * TransactionHeader.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OPCodeGet", propOrder = { "oPCode", "oPDescription", "modelCode", "customerID", "vehicleID", "dMSAppointmentNo", "dMSRepairOrderNo" })
public class OPCodeGet {

	// None of the elements is marked required, so a field left null is omitted from the marshalled
	// request.
	@XmlElement(name = "OPCode")
	protected String oPCode;

	@XmlElement(name = "OPDescription")
	protected String oPDescription;

	@XmlElement(name = "ModelCode")
	protected String modelCode;

	@XmlElement(name = "CustomerID")
	protected String customerID;

	@XmlElement(name = "VehicleID")
	protected String vehicleID;

	// The two DMS numbers are written last, in propOrder order.
	@XmlElement(name = "DMSAppointmentNo")
	protected String dMSAppointmentNo;

	@XmlElement(name = "DMSRepairOrderNo")
	protected String dMSRepairOrderNo;

	public String getOPCode() {
		
		return oPCode;
	}

	public void setOPCode(String value) {
		
		this.oPCode = value;
	}

	public String getOPDescription() {
		
		return oPDescription;
	}

	public void setOPDescription(String value) {
		
		this.oPDescription = value;
	}

	public String getModelCode() {
		
		return modelCode;
	}

	public void setModelCode(String value) {
		
		this.modelCode = value;
	}

	public String getCustomerID() {
		
		return customerID;
	}

	public void setCustomerID(String value) {
		
		this.customerID = value;
	}

	public String getVehicleID() {
		
		return vehicleID;
	}

	public void setVehicleID(String value) {
		
		this.vehicleID = value;
	}

	public String getDMSAppointmentNo() {
		
		return dMSAppointmentNo;
	}

	public void setDMSAppointmentNo(String value) {
		
		this.dMSAppointmentNo = value;
	}

	public String getDMSRepairOrderNo() {
		
		return dMSRepairOrderNo;
	}

	public void setDMSRepairOrderNo(String value) {
		
		this.dMSRepairOrderNo = value;
	}
}
