/*
 * JAXB binding of one vehicle offered for sale. With field access, each protected field maps to
 * the child element named in its annotation, emitted in the order fixed by propOrder. The
 * accessors read or replace single fields without validation or derived values, so the object is
 * filled field by field before marshalling or read field by field after unmarshalling. Nothing
 * here links the key, the location or the vehicle identifiers to each other.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;
import java.math.BigDecimal;

/**
 * A vehicle for sale (salesVehicleKey = vehicle id, the HFS code).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SalesVehicleType", propOrder = {"salesVehicleKey", "location", "brand", "model", "description", "vehicleType", "price", "kw", "mileage", "color", "firstRegistration", "vin", "licensePlate", "orderNumber", "namePrevOwner"})
public class SalesVehicleType {

	// The key and the location are primitive ints, so both are always written and an unset one
	// appears as 0, never as a missing element.
	@XmlElement(name = "salesVehicleKey")
	protected int salesVehicleKey;
	@XmlElement(name = "location")
	protected int location;
	@XmlElement(name = "brand")
	protected String brand;
	@XmlElement(name = "model")
	protected String model;
	@XmlElement(name = "description")
	protected String description;
	// Holds one of the VehicleTypeType constants, which is written as its enum name, for example
	// USED. A null value omits the element.
	@XmlElement(name = "vehicleType")
	protected VehicleTypeType vehicleType;
	// price, kw and mileage are object types, so null leaves each element out rather than writing
	// 0. BigDecimal keeps the price's scale as given, so 12500.00 is written with both decimals.
	@XmlElement(name = "price")
	protected BigDecimal price;
	@XmlElement(name = "kw")
	protected Integer kw;
	@XmlElement(name = "mileage")
	protected Integer mileage;
	@XmlElement(name = "color")
	protected String color;
	// Declared with the xsd:date schema type, so the first registration is exchanged as a calendar
	// day and not as a timestamp.
	@XmlElement(name = "firstRegistration")
	@XmlSchemaType(name = "date")
	protected XMLGregorianCalendar firstRegistration;
	@XmlElement(name = "vin")
	protected String vin;
	@XmlElement(name = "licensePlate")
	protected String licensePlate;
	@XmlElement(name = "orderNumber")
	protected String orderNumber;
	@XmlElement(name = "namePrevOwner")
	protected String namePrevOwner;

	public int getSalesVehicleKey() {
		return salesVehicleKey;
	}

	public void setSalesVehicleKey(int value) {
		this.salesVehicleKey = value;
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int value) {
		this.location = value;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public VehicleTypeType getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(VehicleTypeType value) {
		this.vehicleType = value;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal value) {
		this.price = value;
	}

	public Integer getKw() {
		return kw;
	}

	public void setKw(Integer value) {
		this.kw = value;
	}

	public void setMileage(Integer value) {
		this.mileage = value;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String value) {
		this.color = value;
	}

	public XMLGregorianCalendar getFirstRegistration() {
		return firstRegistration;
	}

	public void setFirstRegistration(XMLGregorianCalendar value) {
		this.firstRegistration = value;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String value) {
		this.vin = value;
	}

	public String getLicensePlate() {
		return licensePlate;
	}

	public void setLicensePlate(String value) {
		this.licensePlate = value;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String value) {
		this.orderNumber = value;
	}

	public String getNamePrevOwner() {
		return namePrevOwner;
	}

	public void setNamePrevOwner(String value) {
		this.namePrevOwner = value;
	}
}
