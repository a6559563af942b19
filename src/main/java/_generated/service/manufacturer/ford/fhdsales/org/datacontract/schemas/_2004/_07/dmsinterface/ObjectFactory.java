/*
 * Registry that JAXB uses to instantiate the six types of this package; each method returns a new,
 * empty instance.
 */
package _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The service interface lists this registry in its XmlSeeAlso, which is how these classes enter
 * the port's JAXB context.
 */
@XmlRegistry
public class ObjectFactory {

	public ArrayOfOffer createArrayOfOffer() {
		return new ArrayOfOffer();
	}

	public ArrayOfContract createArrayOfContract() {
		return new ArrayOfContract();
	}

	public OfferResponse createOfferResponse() {
		return new OfferResponse();
	}

	public ContractResponse createContractResponse() {
		return new ContractResponse();
	}

	public WorksheetData createWorksheetData() {
		return new WorksheetData();
	}

	public ValidationErrorFault createValidationErrorFault() {
		return new ValidationErrorFault();
	}
}
