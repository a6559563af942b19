/*
 * Turns query rows, each pairing a mirror invoice header with its customer, into InvoiceType
 * transfer objects in row order, and an empty list gives an empty list. One DatatypeFactory per
 * call serves every invoice date.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.entityconverter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;

import de.pridanex.api.db.dmsmirror.entity.MirrorCustomer;
import de.pridanex.api.db.dmsmirror.entity.MirrorInvoiceHeader;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.CustomerNumberType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.InvoiceType;

/**
 * Invoice headers of the mirror as transfer data; each row holds the invoice and its customer.
 */
public class InvoiceConverter {

	public static List<InvoiceType> FromMirrorInvoiceHeader(List<Object[]> invoicesAndCustomers) {
		// XmlDates.factory turns a missing JAXP implementation into IllegalStateException, so this
		// method declares no checked exception.
		DatatypeFactory factory = XmlDates.factory();
		List<InvoiceType> result = new ArrayList<>();
		for (Object[] row : invoicesAndCustomers) {
			MirrorInvoiceHeader i = (MirrorInvoiceHeader) row[0];
			MirrorCustomer c = (MirrorCustomer) row[1];
			InvoiceType invoice = new InvoiceType();
			invoice.setCustomerNumber(new CustomerNumberType());
			invoice.getCustomerNumber().setLocation(c.getFirma());
			invoice.getCustomerNumber().setNumber(c.getId());
			// The invoice number is the nummer part of the header's id object, not the id itself.
			invoice.setInvoiceNumber(i.getId().getNummer());
			invoice.setInvoiceDate(XmlDates.date(factory, i.getRechnungsDatum()));
			invoice.setLicensePlate(i.getKennzeichen());
			invoice.setVin(i.getVin());
			invoice.setMileage(i.getTachostand());
			invoice.setNetAmount(i.getWertExclMwst());
			invoice.setGrossAmount(i.getWertInclMwst());
			result.add(invoice);
		}
		return result;
	}
}
