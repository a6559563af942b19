/*
 * Describes one contact person, tied to a customer through a CustomerNumberType and carrying
 * names, phones, e-mail addresses, a birth date and a function. Child elements are written in
 * propOrder sequence. Repeating parts (names, e-mails, mobile numbers) have no setters: callers
 * add to the live list their getter creates on first use. The nested Name and Phone classes are
 * anonymous XML types that appear only inside this element.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A contact person of a customer or prospect (contactPersonNumber = running number at the customer).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContactPersonType", propOrder = {"customerNumber", "contactPersonNumber", "name", "phone", "email", "birthDate", "function"})
public class ContactPersonType {

	// This shares its type with customers and vehicles, so the same location and number pair links
	// records together. A null value omits the element.
	@XmlElement(name = "customerNumber")
	protected CustomerNumberType customerNumber;
	// Primitive, so it reads as 0 when the element is absent and is always written, as 0 if never
	// set.
	@XmlElement(name = "contactPersonNumber")
	protected int contactPersonNumber;
	// Each entry becomes one name element, so several names may repeat in the XML.
	@XmlElement(name = "name")
	protected List<Name> name;
	@XmlElement(name = "phone")
	protected Phone phone;
	// Repeating element; entries are added through getEmail().
	@XmlElement(name = "email")
	protected List<EmailType> email;
	// Mapped to the XML schema date type.
	@XmlElement(name = "birthDate")
	@XmlSchemaType(name = "date")
	protected XMLGregorianCalendar birthDate;
	@XmlElement(name = "function")
	protected String function;

	public CustomerNumberType getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(CustomerNumberType value) {
		this.customerNumber = value;
	}

	public int getContactPersonNumber() {
		return contactPersonNumber;
	}

	public void setContactPersonNumber(int value) {
		this.contactPersonNumber = value;
	}

	// The list is created lazily, so the result is never null and any changes to it are stored in
	// this object. An empty or untouched list writes no name elements.
	public List<Name> getName() {
		if (name == null) {
			name = new ArrayList<>();
		}
		return name;
	}

	public Phone getPhone() {
		return phone;
	}

	public void setPhone(Phone value) {
		this.phone = value;
	}

	// Same lazy pattern as getName(): callers append addresses to the returned list instead of
	// setting a new one.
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

	public String getFunction() {
		return function;
	}

	public void setFunction(String value) {
		this.function = value;
	}

	// With an empty propOrder and an @XmlValue field, a name element has text content only and no
	// children.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {})
	public static class Name {

		// @XmlValue turns the string into the element's text rather than a nested element.
		@XmlValue
		protected String name;

		public String getName() {
			return name;
		}

		public void setName(String value) {
			this.name = value;
		}
	}

	// Phone numbers are grouped under one phone element: private and business hold one string
	// each, while mobile numbers may repeat.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"_private", "business", "mobil"})
	public static class Phone {

		// private is a Java keyword, hence the underscore. The annotation restores the XML name.
		@XmlElement(name = "private")
		protected String _private;
		@XmlElement(name = "business")
		protected String business;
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

		// Lazily created so the result is never null. Callers add PhoneNumberType entries to the
		// returned list.
		public List<PhoneNumberType> getMobil() {
			if (mobil == null) {
				mobil = new ArrayList<>();
			}
			return mobil;
		}
	}
}
