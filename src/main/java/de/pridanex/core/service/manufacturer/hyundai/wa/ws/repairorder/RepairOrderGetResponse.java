/*
 * Root element returned by RepairOrderGet. It holds the transaction header, the message headers
 * and the repair order documents, in that order. Each list is a wrapper object that stays null
 * when its element is missing, so callers check messageHeaders and repairOrderDocuments before
 * walking through RepairOrderDocument to the orders inside.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RepairOrderGetResponse", propOrder = { "transactionHeader", "messageHeaders", "repairOrderDocuments" })
@XmlRootElement(name = "RepairOrderGetResponse")
public class RepairOrderGetResponse {

	@XmlElement(name = "TransactionHeader")
	protected TransactionHeader transactionHeader;

	@XmlElement(name = "MessageHeaders")
	protected ArrayOfMessageHeader messageHeaders;

	// Comes last in propOrder, and JAXB writes the elements in that sequence.
	@XmlElement(name = "RepairOrderDocuments")
	protected ArrayOfRepairOrderDocument repairOrderDocuments;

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

	public ArrayOfRepairOrderDocument getRepairOrderDocuments() {
		
		return repairOrderDocuments;
	}

	public void setRepairOrderDocuments(ArrayOfRepairOrderDocument value) {
		
		this.repairOrderDocuments = value;
	}
}
