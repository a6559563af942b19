/*
 * JAXB root element that OpCodeGet returns: the TransactionHeader, a wrapper of MessageHeader
 * entries and a wrapper of OPCodeMaster results, in that order. Callers reach the lists through
 * the two wrappers.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OPCodeGetResponse", propOrder = { "transactionHeader", "messageHeaders", "oPCodeMasters" })
@XmlRootElement(name = "OPCodeGetResponse")
public class OPCodeGetResponse {

	@XmlElement(name = "TransactionHeader")
	protected TransactionHeader transactionHeader;

	// The wrappers themselves are not created lazily: each is null when the response lacks its
	// element, so it must be null-checked before its list is read.
	@XmlElement(name = "MessageHeaders")
	protected ArrayOfMessageHeader messageHeaders;

	@XmlElement(name = "OPCodeMasters")
	protected ArrayOfOPCodeMaster oPCodeMasters;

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

	public ArrayOfOPCodeMaster getOPCodeMasters() {
		
		return oPCodeMasters;
	}

	public void setOPCodeMasters(ArrayOfOPCodeMaster value) {
		
		this.oPCodeMasters = value;
	}
}
