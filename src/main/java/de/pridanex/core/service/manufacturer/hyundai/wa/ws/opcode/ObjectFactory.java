/*
 * JAXB registry of the opcode service types: one create method per bound class, each returning a
 * new empty instance.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory of the JAXB types of the opcode service.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Each factory method only calls the no-argument constructor; fields stay null and the array
	 * wrappers create their lists on first access.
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

	public OPCodeGetRequest createOPCodeGetRequest() {
		
		return new OPCodeGetRequest();
	}

	public OPCodeGet createOPCodeGet() {
		
		return new OPCodeGet();
	}

	public OPCodeGetResponse createOPCodeGetResponse() {
		
		return new OPCodeGetResponse();
	}

	public ArrayOfOPCodeMaster createArrayOfOPCodeMaster() {
		
		return new ArrayOfOPCodeMaster();
	}

	public OPCodeMaster createOPCodeMaster() {
		
		return new OPCodeMaster();
	}
}
