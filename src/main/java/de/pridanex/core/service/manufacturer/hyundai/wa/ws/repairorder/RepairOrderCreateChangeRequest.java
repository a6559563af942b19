/*
 * Root element sent to the RepairOrderCreateChange operation, pairing a TransactionHeader with the
 * one RepairOrder to create or change. With the bare parameter style in RepairOrderSoap, this
 * whole object becomes the SOAP body, so its root element name must match the @WebParam name
 * there.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RepairOrderCreateChangeRequest", propOrder = { "transactionHeader", "repairOrder" })
@XmlRootElement(name = "RepairOrderCreateChangeRequest")
public class RepairOrderCreateChangeRequest {

	// Holds username, password and dealer ID. It belongs to this request object only, so each new
	// request needs its own header set.
	@XmlElement(name = "TransactionHeader")
	protected TransactionHeader transactionHeader;

	@XmlElement(name = "RepairOrder")
	protected RepairOrder repairOrder;

	public TransactionHeader getTransactionHeader() {
		
		return transactionHeader;
	}

	public void setTransactionHeader(TransactionHeader value) {
		
		this.transactionHeader = value;
	}

	public RepairOrder getRepairOrder() {
		
		return repairOrder;
	}

	public void setRepairOrder(RepairOrder value) {
		
		this.repairOrder = value;
	}
}
