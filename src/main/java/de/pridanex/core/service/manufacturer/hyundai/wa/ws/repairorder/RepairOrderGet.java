/*
 * Holds the filter criteria of a RepairOrderGet request: a lower bound on the last modification
 * time, an InvoicedYN value kept as a string, and a DMSRONo. Any field left null is omitted from
 * the XML. How the service combines the criteria is not decided here.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RepairOrderGet", propOrder = { "lastModifiedDateTimeFromUTC", "invoicedYN", "dMSRONo" })
public class RepairOrderGet {

	@XmlElement(name = "LastModifiedDateTimeFromUTC")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar lastModifiedDateTimeFromUTC;

	// A plain String, so no value is checked on this side and whatever is set is sent as given.
	@XmlElement(name = "InvoicedYN")
	protected String invoicedYN;

	@XmlElement(name = "DMSRONo")
	protected String dMSRONo;

	public XMLGregorianCalendar getLastModifiedDateTimeFromUTC() {
		
		return lastModifiedDateTimeFromUTC;
	}

	public void setLastModifiedDateTimeFromUTC(XMLGregorianCalendar value) {
		
		this.lastModifiedDateTimeFromUTC = value;
	}

	public String getInvoicedYN() {
		
		return invoicedYN;
	}

	public void setInvoicedYN(String value) {
		
		this.invoicedYN = value;
	}

	public String getDMSRONo() {
		
		return dMSRONo;
	}

	public void setDMSRONo(String value) {
		
		this.dMSRONo = value;
	}
}
