/*
 * Forms the root element sent to PartsSoap.partsGet, pairing a TransactionHeader with the PartsGet
 * criteria in that order.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.part;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * XmlRootElement lets this object be marshalled as the whole SOAP body part. A null
 * TransactionHeader or PartsGet is simply omitted rather than rejected.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartsGetRequest", propOrder = { "transactionHeader", "partsGet" })
@XmlRootElement(name = "PartsGetRequest")
public class PartsGetRequest {

	@XmlElement(name = "TransactionHeader")
	protected TransactionHeader transactionHeader;

	@XmlElement(name = "PartsGet")
	protected PartsGet partsGet;

	public TransactionHeader getTransactionHeader() {
		
		return transactionHeader;
	}

	public void setTransactionHeader(TransactionHeader value) {
		
		this.transactionHeader = value;
	}

	public PartsGet getPartsGet() {
		
		return partsGet;
	}

	public void setPartsGet(PartsGet value) {
		
		this.partsGet = value;
	}
}
