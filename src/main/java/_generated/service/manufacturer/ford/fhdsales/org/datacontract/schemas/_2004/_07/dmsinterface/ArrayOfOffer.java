/*
 * List wrapper for the OfferResponse elements that getOffersByCustomerID returns.
 */
package _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOffer", propOrder = {"offerResponse"})
public class ArrayOfOffer {

	@XmlElement(name = "OfferResponse")
	protected List<OfferResponse> offerResponse;

	public List<OfferResponse> getOfferResponse() {
		// An empty result leaves the field null until this first call creates an empty list. With
		// two OfferResponse elements, the list holds two entries in document order.
		if (offerResponse == null) {
			offerResponse = new ArrayList<>();
		}
		return offerResponse;
	}
}
