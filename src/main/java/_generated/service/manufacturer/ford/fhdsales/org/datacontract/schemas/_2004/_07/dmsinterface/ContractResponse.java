/*
 * Summary of one contract, as listed by getContractsByCustomerID and as delivered in the
 * contractField holder of the detail lookups; it ties a contract ID to an offer ID and a customer
 * ID.
 */
package _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContractResponse", propOrder = {"contractID", "offerID", "customerID", "soldDate"})
public class ContractResponse {

	// The IDs are primitive ints, so an element missing from the XML leaves 0, and a caller cannot
	// tell that apart from a real ID of 0.
	@XmlElement(name = "ContractID")
	protected int contractID;
	@XmlElement(name = "OfferID")
	protected int offerID;
	@XmlElement(name = "CustomerID")
	protected String customerID;
	// The sold date stays an unparsed string; no date format is checked here.
	@XmlElement(name = "SoldDate")
	protected String soldDate;

	public int getContractID() {
		return contractID;
	}

	public void setContractID(int value) {
		this.contractID = value;
	}

	public int getOfferID() {
		return offerID;
	}

	public void setOfferID(int value) {
		this.offerID = value;
	}

	public String getCustomerID() {
		return customerID;
	}

	public void setCustomerID(String value) {
		this.customerID = value;
	}

	public String getSoldDate() {
		return soldDate;
	}

	public void setSoldDate(String value) {
		this.soldDate = value;
	}
}
