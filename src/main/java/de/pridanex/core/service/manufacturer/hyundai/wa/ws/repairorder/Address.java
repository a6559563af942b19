/*
 * Holds one address of a Customer in two forms: as separate parts (street, zip code, city and
 * country) and as a single FullAddress string, plus two type strings. JAXB binds the fields
 * directly in the propOrder sequence and omits null ones.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The split parts and FullAddress are independent fields. Setting one never updates the other, so
 * a sender that fills both has to keep them in agreement itself.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Address", propOrder = { "addressType", "addressFormatType", "address1Street", "zipCode", "city", "country", "fullAddress" })
public class Address {

	// AddressType and AddressFormatType are free strings, and no allowed values are checked here.
	@XmlElement(name = "AddressType")
	protected String addressType;

	@XmlElement(name = "AddressFormatType")
	protected String addressFormatType;

	@XmlElement(name = "Address1Street")
	protected String address1Street;

	@XmlElement(name = "ZipCode")
	protected String zipCode;

	@XmlElement(name = "City")
	protected String city;

	@XmlElement(name = "Country")
	protected String country;

	@XmlElement(name = "FullAddress")
	protected String fullAddress;

	public String getAddressType() {
		
		return addressType;
	}

	public void setAddressType(String value) {
		
		this.addressType = value;
	}

	public String getAddressFormatType() {
		
		return addressFormatType;
	}

	public void setAddressFormatType(String value) {
		
		this.addressFormatType = value;
	}

	public String getAddress1Street() {
		
		return address1Street;
	}

	public void setAddress1Street(String value) {
		
		this.address1Street = value;
	}

	public String getZipCode() {
		
		return zipCode;
	}

	public void setZipCode(String value) {
		
		this.zipCode = value;
	}

	public String getCity() {
		
		return city;
	}

	public void setCity(String value) {
		
		this.city = value;
	}

	public String getCountry() {
		
		return country;
	}

	public void setCountry(String value) {
		
		this.country = value;
	}

	public String getFullAddress() {
		
		return fullAddress;
	}

	public void setFullAddress(String value) {
		
		this.fullAddress = value;
	}
}
