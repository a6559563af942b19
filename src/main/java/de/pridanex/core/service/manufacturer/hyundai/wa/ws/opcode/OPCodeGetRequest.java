/*
 * JAXB root element of the OpCodeGet call: a TransactionHeader followed by the OPCodeGet criteria,
 * in that element order. OPCodeSoap takes it as its single body part.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element name lets JAXB marshal the request as the SOAP body on its own.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OPCodeGetRequest", propOrder = { "transactionHeader", "oPCodeGet" })
@XmlRootElement(name = "OPCodeGetRequest")
public class OPCodeGetRequest {

	// Both fields stay null until set; a null one is left out of the XML.
	@XmlElement(name = "TransactionHeader")
	protected TransactionHeader transactionHeader;

	@XmlElement(name = "OPCodeGet")
	protected OPCodeGet oPCodeGet;

	public TransactionHeader getTransactionHeader() {
		
		return transactionHeader;
	}

	public void setTransactionHeader(TransactionHeader value) {
		
		this.transactionHeader = value;
	}

	public OPCodeGet getOPCodeGet() {
		
		return oPCodeGet;
	}

	public void setOPCodeGet(OPCodeGet value) {
		
		this.oPCodeGet = value;
	}
}
