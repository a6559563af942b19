/*
 * Forms the root element returned by PartsSoap.partsGet, holding a TransactionHeader, a list of
 * MessageHeader status entries and a list of PartMaster records.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.part;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartsGetResponse", propOrder = { "transactionHeader", "messageHeaders", "partMasters" })
@XmlRootElement(name = "PartsGetResponse")
public class PartsGetResponse {

	@XmlElement(name = "TransactionHeader")
	protected TransactionHeader transactionHeader;

	@XmlElement(name = "MessageHeaders")
	protected ArrayOfMessageHeader messageHeaders;

	@XmlElement(name = "PartMasters")
	protected ArrayOfPartMaster partMasters;

	public TransactionHeader getTransactionHeader() {
		
		return transactionHeader;
	}

	public void setTransactionHeader(TransactionHeader value) {
		
		this.transactionHeader = value;
	}

	// Returns null when the response had no MessageHeaders element. Only the list getter inside
	// ArrayOfMessageHeader replaces null with an empty list.
	public ArrayOfMessageHeader getMessageHeaders() {
		
		return messageHeaders;
	}

	public void setMessageHeaders(ArrayOfMessageHeader value) {
		
		this.messageHeaders = value;
	}

	// This is likewise null when no PartMasters element arrived, so check it before calling
	// getPartMaster.
	public ArrayOfPartMaster getPartMasters() {
		
		return partMasters;
	}

	public void setPartMasters(ArrayOfPartMaster value) {
		
		this.partMasters = value;
	}
}
