/*
 * Describes one customer record, with identity, names, salutation, address, phones, e-mails, birth
 * date, number data, marketing consents and salesman, written as child elements in propOrder
 * sequence. Single-valued parts have getter and setter pairs. Repeating parts (names, e-mails,
 * mobile numbers) have no setter: their getters create the list on first use and callers fill it
 * in place. The nested Name, Address, Phone and Marketing classes are anonymous XML types used
 * only inside this element. Any reference left null, including the boxed salutation, produces no
 * element.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A customer or prospect (customerType "customer" or "prospect"; externId = customer or prospect number of the DMS).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomerType", propOrder = {"customerNumber", "externId", "customerType", "name", "matchcode", "salutation", "salutationLetter", "address", "phone", "email", "birthDate", "numbers", "marketing", "salesman"})
public class CustomerType {

	// This is the same identifier type that contact persons and vehicles carry, so the pair ties
	// those records to this customer.
	@XmlElement(name = "customerNumber")
	protected CustomerNumberType customerNumber;
	// Plain string; its content is not checked here.
	@XmlElement(name = "externId")
	protected String externId;
	// Held as a free string rather than an enum, so no value is validated on set or on unmarshal.
	@XmlElement(name = "customerType")
	protected String customerType;
	// Each entry becomes a separate name element. Order is given by list order, and each entry
	// also has its own sequence attribute.
	@XmlElement(name = "name")
	protected List<Name> name;
	@XmlElement(name = "matchcode")
	protected String matchcode;
	// Boxed Integer rather than int, so an unset salutation stays null and is omitted instead of
	// being sent as 0.
	@XmlElement(name = "salutation")
	protected Integer salutation;
	@XmlElement(name = "salutationLetter")
	protected SalutationLetterType salutationLetter;
	@XmlElement(name = "address")
	protected Address address;
	@XmlElement(name = "phone")
	protected Phone phone;
	@XmlElement(name = "email")
	protected List<EmailType> email;
	// Mapped to the XML schema date type. A null value omits the element.
	@XmlElement(name = "birthDate")
	@XmlSchemaType(name = "date")
	protected XMLGregorianCalendar birthDate;
	@XmlElement(name = "numbers")
	protected NumbersType numbers;
	// A null value omits the whole marketing block, which is different from a block whose flags
	// are false.
	@XmlElement(name = "marketing")
	protected Marketing marketing;
	@XmlElement(name = "salesman")
	protected SalesmanType salesman;

	public CustomerNumberType getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(CustomerNumberType value) {
		this.customerNumber = value;
	}

	public String getExternId() {
		return externId;
	}

	public void setExternId(String value) {
		this.externId = value;
	}

	public String getCustomerType() {
		return customerType;
	}

	public void setCustomerType(String value) {
		this.customerType = value;
	}

	// Created on first call and never null afterwards. Callers add Name entries to the returned
	// list, because there is no setter.
	public List<Name> getName() {
		if (name == null) {
			name = new ArrayList<>();
		}
		return name;
	}

	public String getMatchcode() {
		return matchcode;
	}

	public void setMatchcode(String value) {
		this.matchcode = value;
	}

	public Integer getSalutation() {
		return salutation;
	}

	public void setSalutation(Integer value) {
		this.salutation = value;
	}

	public SalutationLetterType getSalutationLetter() {
		return salutationLetter;
	}

	public void setSalutationLetter(SalutationLetterType value) {
		this.salutationLetter = value;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address value) {
		this.address = value;
	}

	public Phone getPhone() {
		return phone;
	}

	public void setPhone(Phone value) {
		this.phone = value;
	}

	// Works like getName(): lazily created, and filled in place by callers.
	public List<EmailType> getEmail() {
		if (email == null) {
			email = new ArrayList<>();
		}
		return email;
	}

	public XMLGregorianCalendar getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(XMLGregorianCalendar value) {
		this.birthDate = value;
	}

	public NumbersType getNumbers() {
		return numbers;
	}

	public void setNumbers(NumbersType value) {
		this.numbers = value;
	}

	public Marketing getMarketing() {
		return marketing;
	}

	public void setMarketing(Marketing value) {
		this.marketing = value;
	}

	public SalesmanType getSalesman() {
		return salesman;
	}

	public void setSalesman(SalesmanType value) {
		this.salesman = value;
	}

	// Text-only element whose string is the @XmlValue content, with one int attribute alongside
	// it.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {})
	public static class Name {

		// Primitive attribute, so it is always written, as 0 if never set. Two names left unset
		// both carry sequence 0.
		@XmlAttribute(name = "sequence")
		protected int sequence;
		// The name string itself, written as the element's text.
		@XmlValue
		protected String name;

		public int getSequence() {
			return sequence;
		}

		public void setSequence(int value) {
			this.sequence = value;
		}

		public String getName() {
			return name;
		}

		public void setName(String value) {
			this.name = value;
		}
	}

	// Four optional string children, written in the order street, zip, city, country. Null fields
	// produce no element.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"street", "zip", "city", "country"})
	public static class Address {

		@XmlElement(name = "street")
		protected String street;
		@XmlElement(name = "zip")
		protected String zip;
		@XmlElement(name = "city")
		protected String city;
		@XmlElement(name = "country")
		protected String country;

		public String getStreet() {
			return street;
		}

		public void setStreet(String value) {
			this.street = value;
		}

		public String getZip() {
			return zip;
		}

		public void setZip(String value) {
			this.zip = value;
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
	}

	// Groups the customer's numbers under one phone element. Private, business and fax hold one
	// string each, while mobile numbers may repeat.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"_private", "business", "fax", "mobil"})
	public static class Phone {

		// private is a Java keyword, hence the underscore. The annotation restores the XML name.
		@XmlElement(name = "private")
		protected String _private;
		@XmlElement(name = "business")
		protected String business;
		@XmlElement(name = "fax")
		protected String fax;
		// The only repeating number field here; it is filled through getMobil().
		@XmlElement(name = "mobil")
		protected List<PhoneNumberType> mobil;

		public String getPrivate() {
			return _private;
		}

		public void setPrivate(String value) {
			this._private = value;
		}

		public String getBusiness() {
			return business;
		}

		public void setBusiness(String value) {
			this.business = value;
		}

		public String getFax() {
			return fax;
		}

		public void setFax(String value) {
			this.fax = value;
		}

		// Created lazily, so the result is never null. Additions to it are stored in this object
		// and marshalled as mobil elements.
		public List<PhoneNumberType> getMobil() {
			if (mobil == null) {
				mobil = new ArrayList<>();
			}
			return mobil;
		}
	}

	// Five consent flags, each an optional FlagType. A null flag omits its element, which is
	// different from a flag holding false.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"useData", "emailWanted", "postWanted", "phoneWanted", "smsWanted"})
	public static class Marketing {

		// Each consent uses FlagType rather than a boolean, so it can be absent entirely.
		@XmlElement(name = "useData")
		protected FlagType useData;
		@XmlElement(name = "emailWanted")
		protected FlagType emailWanted;
		@XmlElement(name = "postWanted")
		protected FlagType postWanted;
		@XmlElement(name = "phoneWanted")
		protected FlagType phoneWanted;
		@XmlElement(name = "smsWanted")
		protected FlagType smsWanted;

		public FlagType getUseData() {
			return useData;
		}

		public void setUseData(FlagType value) {
			this.useData = value;
		}

		public FlagType getEmailWanted() {
			return emailWanted;
		}

		public void setEmailWanted(FlagType value) {
			this.emailWanted = value;
		}

		public FlagType getPostWanted() {
			return postWanted;
		}

		public void setPostWanted(FlagType value) {
			this.postWanted = value;
		}

		public FlagType getPhoneWanted() {
			return phoneWanted;
		}

		public void setPhoneWanted(FlagType value) {
			this.phoneWanted = value;
		}

		public FlagType getSmsWanted() {
			return smsWanted;
		}

		public void setSmsWanted(FlagType value) {
			this.smsWanted = value;
		}
	}
}
