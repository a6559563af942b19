/*
 * One offer as returned by the offer lookups: offer ID, customer ID, offer date, total price and
 * sold flag, marshalled in that order.
 */
package _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OfferResponse", propOrder = {"offerID", "customerID", "offerDate", "totalPrice", "sold"})
public class OfferResponse {

	@XmlElement(name = "OfferID")
	protected int offerID;
	@XmlElement(name = "CustomerID")
	protected String customerID;
	@XmlElement(name = "OfferDate")
	protected String offerDate;
	// BigDecimal keeps the price exact. Unlike the int and boolean fields, it is null when the
	// element is absent.
	@XmlElement(name = "TotalPrice")
	protected java.math.BigDecimal totalPrice;
	// The primitive boolean defaults to false, so a response without a Sold element reads as not
	// sold.
	@XmlElement(name = "Sold")
	protected boolean sold;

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

	public String getOfferDate() {
		return offerDate;
	}

	public void setOfferDate(String value) {
		this.offerDate = value;
	}

	public java.math.BigDecimal getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(java.math.BigDecimal value) {
		this.totalPrice = value;
	}

	// Boolean getters use the is prefix; JAXB does not rely on this getter, because access here is
	// by field.
	public boolean isSold() {
		return sold;
	}

	public void setSold(boolean value) {
		this.sold = value;
	}
}
