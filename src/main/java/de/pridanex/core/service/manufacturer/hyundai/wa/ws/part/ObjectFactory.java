/*
 * Gives JAXB a registry that builds an empty instance of each part-service type. PartsSoap points
 * at it through XmlSeeAlso, so all these classes join the binding context.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.part;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory of the JAXB types of the part service.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Builds the TransactionHeader of this package, not the same-named class of the opcode
	 * package, and the two are not interchangeable.
	 */
	public TransactionHeader createTransactionHeader() {
		
		return new TransactionHeader();
	}

	public MessageHeader createMessageHeader() {
		
		return new MessageHeader();
	}

	public ArrayOfMessageHeader createArrayOfMessageHeader() {
		
		return new ArrayOfMessageHeader();
	}

	public PartsGetRequest createPartsGetRequest() {
		
		return new PartsGetRequest();
	}

	public PartsGet createPartsGet() {
		
		return new PartsGet();
	}

	public PartsGetResponse createPartsGetResponse() {
		
		return new PartsGetResponse();
	}

	public ArrayOfPartMaster createArrayOfPartMaster() {
		
		return new ArrayOfPartMaster();
	}

	public PartMaster createPartMaster() {
		
		return new PartMaster();
	}
}
