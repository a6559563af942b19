/*
 * Root element returned by RepairOrderCreateChange, holding a TransactionHeader and an
 * ArrayOfMessageHeader. Unlike RepairOrderGetResponse, it carries no repair order documents. JAXB
 * fills it from the SOAP body matched by the @WebResult name in RepairOrderSoap, so both names
 * must agree.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RepairOrderCreateChangeResponse", propOrder = { "transactionHeader", "messageHeaders" })
@XmlRootElement(name = "RepairOrderCreateChangeResponse")
public class RepairOrderCreateChangeResponse {

	@XmlElement(name = "TransactionHeader")
	protected TransactionHeader transactionHeader;

	// Stays null when the body has no MessageHeaders element, so callers must check before reading
	// the list.
	@XmlElement(name = "MessageHeaders")
	protected ArrayOfMessageHeader messageHeaders;

	public TransactionHeader getTransactionHeader() {
		
		return transactionHeader;
	}

	public void setTransactionHeader(TransactionHeader value) {
		
		this.transactionHeader = value;
	}

	public ArrayOfMessageHeader getMessageHeaders() {
		
		return messageHeaders;
	}

	public void setMessageHeaders(ArrayOfMessageHeader value) {
		
		this.messageHeaders = value;
	}
}
