/*
 * Supplies JAXB with the types of this package and with the element declarations that
 * JAXBElement-typed properties need. The two DealerNumber factories share one QName but differ in
 * scope, so JAXB resolves the references in Offer and Contract to separate declarations.
 * WorksheetData also gets a global element.
 */
package _generated.service.manufacturer.ford.fhdsales.org.tempuri;

import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.WorksheetData;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

	private final static QName _WorksheetData_QNAME = new QName("http://tempuri.org/", "WorksheetData");
	private final static QName _DealerNumber_QNAME = new QName("http://tempuri.org/", "DealerNumber");

	public Offer createOffer() {
		return new Offer();
	}

	public Contract createContract() {
		return new Contract();
	}

	public Success createSuccess() {
		return new Success();
	}

	@XmlElementDecl(namespace = "http://tempuri.org/", name = "WorksheetData")
	public JAXBElement<WorksheetData> createWorksheetData(WorksheetData value) {
		// A null scope makes this a global element, unlike the scoped DealerNumber declarations
		// below.
		return new JAXBElement<WorksheetData>(_WorksheetData_QNAME, WorksheetData.class, null, value);
	}

	@XmlElementDecl(namespace = "http://tempuri.org/", name = "DealerNumber", scope = Offer.class)
	public JAXBElement<String> createOfferDealerNumber(String value) {
		// Use this variant, not the Contract one, for Offer.setDealerNumber; for example,
		// createOfferDealerNumber("12345") yields a DealerNumber element inside an Offer.
		return new JAXBElement<String>(_DealerNumber_QNAME, String.class, Offer.class, value);
	}

	@XmlElementDecl(namespace = "http://tempuri.org/", name = "DealerNumber", scope = Contract.class)
	public JAXBElement<String> createContractDealerNumber(String value) {
		return new JAXBElement<String>(_DealerNumber_QNAME, String.class, Contract.class, value);
	}
}
