/*
 * Describes one vehicle owned by a customer, linked through CustomerNumberType and written as
 * child elements in propOrder sequence. Strings and dates are references that are omitted when
 * null, while vehicleNumber is always written. Some fields have only a setter and no getter in
 * this class.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A vehicle of a customer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomerVehicleType", propOrder = {"customerNumber", "vehicleNumber", "vin", "brand", "model", "licensePlate", "firstRegistration", "mileage"})
public class CustomerVehicleType {

	// This identifier has the same type as on the customer, so it links the vehicle to that
	// record.
	@XmlElement(name = "customerNumber")
	protected CustomerNumberType customerNumber;
	// Primitive, so it is always marshalled, as 0 when unset.
	@XmlElement(name = "vehicleNumber")
	protected int vehicleNumber;
	@XmlElement(name = "vin")
	protected String vin;
	@XmlElement(name = "brand")
	protected String brand;
	@XmlElement(name = "model")
	protected String model;
	@XmlElement(name = "licensePlate")
	protected String licensePlate;
	// Mapped to the XML schema date type. A null value omits the element.
	@XmlElement(name = "firstRegistration")
	@XmlSchemaType(name = "date")
	protected XMLGregorianCalendar firstRegistration;
	// Boxed Integer, so an unknown mileage stays null and is omitted rather than sent as 0.
	@XmlElement(name = "mileage")
	protected Integer mileage;

	public CustomerNumberType getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(CustomerNumberType value) {
		this.customerNumber = value;
	}

	// The value can only be set through this class, since no getter is declared for it.
	public void setVehicleNumber(int value) {
		this.vehicleNumber = value;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String value) {
		this.vin = value;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String value) {
		this.brand = value;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String value) {
		this.model = value;
	}

	public String getLicensePlate() {
		return licensePlate;
	}

	public void setLicensePlate(String value) {
		this.licensePlate = value;
	}

	public XMLGregorianCalendar getFirstRegistration() {
		return firstRegistration;
	}

	public void setFirstRegistration(XMLGregorianCalendar value) {
		this.firstRegistration = value;
	}

	// Passing null clears the mileage so the element is left out of the XML.
	public void setMileage(Integer value) {
		this.mileage = value;
	}
}
