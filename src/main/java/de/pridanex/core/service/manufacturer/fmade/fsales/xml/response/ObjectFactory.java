/*
 * JAXB registry for the response package. Each factory method returns a new, empty Message,
 * ResponseType or CustomerIdentificationType, which lets a context built on this package find
 * these classes.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.response;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the response types (JAXB registry).
 */
@XmlRegistry
public class ObjectFactory {

	public Message createMessage() {
		return new Message();
	}

	public ResponseType createResponseType() {
		return new ResponseType();
	}

	public CustomerIdentificationType createCustomerIdentificationType() {
		return new CustomerIdentificationType();
	}
}
