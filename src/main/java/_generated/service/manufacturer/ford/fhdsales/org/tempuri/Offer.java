/*
 * Request body of getOfferByOfferID: the offer ID and an optional dealer number.
 */
package _generated.service.manufacturer.ford.fhdsales.org.tempuri;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Offer", propOrder = {"offerID", "dealerNumber"})
public class Offer {

	@XmlElement(name = "OfferID")
	protected int offerID;
	// A null JAXBElement omits DealerNumber. A non-null one should come from
	// ObjectFactory.createOfferDealerNumber, so that its name, namespace and scope match this
	// reference.
	@XmlElementRef(name = "DealerNumber", namespace = "http://tempuri.org/", type = JAXBElement.class, required = false)
	protected JAXBElement<String> dealerNumber;

	public int getOfferID() {
		return offerID;
	}

	public void setOfferID(int value) {
		this.offerID = value;
	}

	public JAXBElement<String> getDealerNumber() {
		return dealerNumber;
	}

	public void setDealerNumber(JAXBElement<String> value) {
		this.dealerNumber = value;
	}
}
