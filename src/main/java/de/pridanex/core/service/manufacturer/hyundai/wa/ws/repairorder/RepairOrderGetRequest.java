/*
 * Root element sent to the RepairOrderGet operation, combining the TransactionHeader with the
 * RepairOrderGet filter. Its root name must equal the @WebParam name in RepairOrderSoap, because
 * the bare style puts this object directly into the SOAP body.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RepairOrderGetRequest", propOrder = { "transactionHeader", "repairOrderGet" })
@XmlRootElement(name = "RepairOrderGetRequest")
public class RepairOrderGetRequest {

	@XmlElement(name = "TransactionHeader")
	protected TransactionHeader transactionHeader;

	@XmlElement(name = "RepairOrderGet")
	protected RepairOrderGet repairOrderGet;

	public TransactionHeader getTransactionHeader() {
		
		return transactionHeader;
	}

	public void setTransactionHeader(TransactionHeader value) {
		
		this.transactionHeader = value;
	}

	public RepairOrderGet getRepairOrderGet() {
		
		return repairOrderGet;
	}

	public void setRepairOrderGet(RepairOrderGet value) {
		
		this.repairOrderGet = value;
	}
}
