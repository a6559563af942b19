/*
 * JAXB binding of an invoice element. With field access, each protected field maps directly to the
 * child element named in its annotation, and the elements are written in the order fixed by
 * propOrder. The accessors only read or replace single fields, with no checks or derived values.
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
 * An invoice to a customer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoiceType", propOrder = {"customerNumber", "invoiceNumber", "invoiceDate", "licensePlate", "vin", "mileage", "netAmount", "grossAmount"})
public class InvoiceType {

	@XmlElement(name = "customerNumber")
	protected CustomerNumberType customerNumber;
	// invoiceNumber is a primitive int, so it is always marshalled and shows up as 0 when never
	// set. A null boxed field such as mileage is left out instead.
	@XmlElement(name = "invoiceNumber")
	protected int invoiceNumber;
	// The date schema type declares the element as an xsd:date, so it carries a calendar day and
	// not a full timestamp.
	@XmlElement(name = "invoiceDate")
	@XmlSchemaType(name = "date")
	protected XMLGregorianCalendar invoiceDate;
	@XmlElement(name = "licensePlate")
	protected String licensePlate;
	@XmlElement(name = "vin")
	protected String vin;
	// mileage and the two amounts are object types, so null omits their elements instead of
	// writing a zero.
	@XmlElement(name = "mileage")
	protected Integer mileage;
	@XmlElement(name = "netAmount")
	protected BigDecimal netAmount;
	@XmlElement(name = "grossAmount")
	protected BigDecimal grossAmount;

	public CustomerNumberType getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(CustomerNumberType value) {
		this.customerNumber = value;
	}

	public int getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(int value) {
		this.invoiceNumber = value;
	}

	public void setInvoiceDate(XMLGregorianCalendar value) {
		this.invoiceDate = value;
	}

	public String getLicensePlate() {
		return licensePlate;
	}

	public void setLicensePlate(String value) {
		this.licensePlate = value;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String value) {
		this.vin = value;
	}

	public void setMileage(Integer value) {
		this.mileage = value;
	}

	public void setNetAmount(BigDecimal value) {
		this.netAmount = value;
	}

	public void setGrossAmount(BigDecimal value) {
		this.grossAmount = value;
	}
}
