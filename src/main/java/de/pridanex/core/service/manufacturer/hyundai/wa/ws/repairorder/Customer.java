/*
 * Holds one customer record: identifiers and type, name parts and full name, email, wrapped lists
 * of contacts, addresses and additional fields, and create and last-modified timestamps. JAXB
 * binds the fields directly in the propOrder sequence and leaves out any null field when
 * marshalled.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Customer", propOrder = { "dMSCustomerNo", "customerInfoType", "salutation", "firstName", "lastName", "fullName", "email", "contacts", "addresses", "additionalFields", "createDateTimeUTC", "lastModifiedDateTimeUTC" })
public class Customer {

	// DMSCustomerNo and CustomerInfoType are free strings, and no format or allowed values are
	// checked.
	@XmlElement(name = "DMSCustomerNo")
	protected String dMSCustomerNo;

	@XmlElement(name = "CustomerInfoType")
	protected String customerInfoType;

	@XmlElement(name = "Salutation")
	protected String salutation;

	@XmlElement(name = "FirstName")
	protected String firstName;

	@XmlElement(name = "LastName")
	protected String lastName;

	// FullName is a separate field from FirstName and LastName. Setting the parts does not build
	// it, so senders fill it themselves if it is wanted.
	@XmlElement(name = "FullName")
	protected String fullName;

	@XmlElement(name = "Email")
	protected String email;

	// Each wrapper getter hands back the stored object as is, null included, when the element was
	// absent. Only the list getter inside each wrapper substitutes an empty list.
	@XmlElement(name = "Contacts")
	protected ArrayOfContact contacts;

	@XmlElement(name = "Addresses")
	protected ArrayOfAddress addresses;

	@XmlElement(name = "AdditionalFields")
	protected ArrayOfAdditionalField additionalFields;

	// XmlSchemaType makes the calendar marshal as xs:dateTime text. The type does not force UTC,
	// so the written offset is whatever timezone the calendar holds, or none if it has no timezone
	// set.
	@XmlElement(name = "CreateDateTimeUTC")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar createDateTimeUTC;

	// This uses the same dateTime mapping, and nothing here checks it against the create time.
	@XmlElement(name = "LastModifiedDateTimeUTC")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar lastModifiedDateTimeUTC;

	public String getDMSCustomerNo() {
		
		return dMSCustomerNo;
	}

	public void setDMSCustomerNo(String value) {
		
		this.dMSCustomerNo = value;
	}

	public String getCustomerInfoType() {
		
		return customerInfoType;
	}

	public void setCustomerInfoType(String value) {
		
		this.customerInfoType = value;
	}

	public String getSalutation() {
		
		return salutation;
	}

	public void setSalutation(String value) {
		
		this.salutation = value;
	}

	public String getFirstName() {
		
		return firstName;
	}

	public void setFirstName(String value) {
		
		this.firstName = value;
	}

	public String getLastName() {
		
		return lastName;
	}

	public void setLastName(String value) {
		
		this.lastName = value;
	}

	public String getFullName() {
		
		return fullName;
	}

	public void setFullName(String value) {
		
		this.fullName = value;
	}

	public String getEmail() {
		
		return email;
	}

	public void setEmail(String value) {
		
		this.email = value;
	}

	public ArrayOfContact getContacts() {
		
		return contacts;
	}

	public void setContacts(ArrayOfContact value) {
		
		this.contacts = value;
	}

	public ArrayOfAddress getAddresses() {
		
		return addresses;
	}

	public void setAddresses(ArrayOfAddress value) {
		
		this.addresses = value;
	}

	public ArrayOfAdditionalField getAdditionalFields() {
		
		return additionalFields;
	}

	public void setAdditionalFields(ArrayOfAdditionalField value) {
		
		this.additionalFields = value;
	}

	public XMLGregorianCalendar getCreateDateTimeUTC() {
		
		return createDateTimeUTC;
	}

	public void setCreateDateTimeUTC(XMLGregorianCalendar value) {
		
		this.createDateTimeUTC = value;
	}

	public XMLGregorianCalendar getLastModifiedDateTimeUTC() {
		
		return lastModifiedDateTimeUTC;
	}

	public void setLastModifiedDateTimeUTC(XMLGregorianCalendar value) {
		
		this.lastModifiedDateTimeUTC = value;
	}
}
