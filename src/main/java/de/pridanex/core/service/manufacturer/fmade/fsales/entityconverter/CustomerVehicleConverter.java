/*
 * Turns query rows, each pairing a mirror vehicle with its customer, into CustomerVehicleType
 * transfer objects in row order. An empty list gives an empty list, and a null list throws
 * NullPointerException at the loop. One DatatypeFactory is made per call and reused for every
 * row's registration date.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.entityconverter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import de.pridanex.api.db.dmsmirror.entity.MirrorCustomer;
import de.pridanex.api.db.dmsmirror.entity.MirrorVehicle;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.CustomerNumberType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.CustomerVehicleType;

/**
 * Customer vehicles of the mirror as transfer data; each row holds the vehicle and its customer.
 */
public class CustomerVehicleConverter {

	public static List<CustomerVehicleType> FromMirrorVehicle(List<Object[]> vehiclesAndCustomers) throws DatatypeConfigurationException {
		// Made directly rather than through XmlDates.factory, so a missing JAXP implementation
		// surfaces as the checked DatatypeConfigurationException this method declares.
		DatatypeFactory factory = DatatypeFactory.newInstance();
		List<CustomerVehicleType> result = new ArrayList<>();
		for (Object[] row : vehiclesAndCustomers) {
			// Element 0 must be the vehicle and element 1 the customer, or these casts throw
			// ClassCastException.
			MirrorVehicle v = (MirrorVehicle) row[0];
			MirrorCustomer c = (MirrorCustomer) row[1];
			CustomerVehicleType vehicle = new CustomerVehicleType();
			vehicle.setCustomerNumber(new CustomerNumberType());
			vehicle.getCustomerNumber().setLocation(c.getFirma());
			vehicle.getCustomerNumber().setNumber(c.getId());
			vehicle.setVehicleNumber(v.getId());
			vehicle.setVin(v.getVin());
			vehicle.setBrand(v.getHersteller());
			vehicle.setModel(v.getTypenbezeichnung());
			vehicle.setLicensePlate(v.getKennzeichen());
			// A null date stays null; otherwise only year, month and day are kept, with no
			// timezone.
			vehicle.setFirstRegistration(XmlDates.date(factory, v.getErstzulassung()));
			vehicle.setMileage(v.getTachostand());
			result.add(vehicle);
		}
		return result;
	}
}
