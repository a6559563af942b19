package de.pridanex.core.service.manufacturer.fmade.fsales;

import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.ContactPersonType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.CustomerType;

/**
 * Reads values of the transfer data that need a rule.
 */
class XMLUtils {

	/**
	 * The user short name that changes made by FSALES are recorded with; the transfer data names no
	 * user, so it is always the interface's short name.
	 */
	static String getLastChangedBedienerKuerzel(CustomerType customer) {
		return AbstractFsalesService.DEFAULT_KUERZEL;
	}

	/**
	 * The user short name that records created by FSALES are recorded with (see above).
	 */
	static String getAnlegerBedienerKuerzel(CustomerType customer) {
		return AbstractFsalesService.DEFAULT_KUERZEL;
	}

	/**
	 * The company to create the customer in: the location of its customer number, else the default.
	 */
	static int getCreationLocation(CustomerType customer, int defaultLocation) {
		if (customer.getCustomerNumber() == null || customer.getCustomerNumber().getLocation() == 0) {
			return defaultLocation;
		}
		return customer.getCustomerNumber().getLocation();
	}

	/**
	 * The company to create the contact person in: the location of its customer's number, else the
	 * default.
	 */
	static int getCreationLocation(ContactPersonType contactPerson, int defaultLocation) {
		if (contactPerson.getCustomerNumber() == null || contactPerson.getCustomerNumber().getLocation() == 0) {
			return defaultLocation;
		}
		return contactPerson.getCustomerNumber().getLocation();
	}

	static String getPrivatePhone(ContactPersonType contactPerson) {
		return contactPerson.getPhone() == null ? null : contactPerson.getPhone().getPrivate();
	}

	static String getBusinessPhone(ContactPersonType contactPerson) {
		return contactPerson.getPhone() == null ? null : contactPerson.getPhone().getBusiness();
	}

	/**
	 * The first mobile number, null if there is none.
	 */
	static String getMobilePhone(ContactPersonType contactPerson) {
		if (contactPerson.getPhone() == null || contactPerson.getPhone().getMobil().isEmpty()) {
			return null;
		}
		return contactPerson.getPhone().getMobil().get(0).getNumber();
	}
}
