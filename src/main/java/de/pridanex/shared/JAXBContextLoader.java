/*
 * Builds one JAXB context for a fixed set of classes the first time a marshaller or unmarshaller
 * is asked for. Every later request gets its marshaller or unmarshaller from that same context.
 */
package de.pridanex.shared;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * A JAXB context of the given classes, created on first use and then shared.
 */
public class JAXBContextLoader {

	private final Class<?>[] classes;
	private volatile JAXBContext context;

	private JAXBContextLoader(Class<?>[] classes) {
		this.classes = classes;
	}

	public static JAXBContextLoader newInstance(Class<?>[] classes) {
		return new JAXBContextLoader(classes);
	}

	private JAXBContext getContext() throws JAXBException {
		if (context == null) {
			// If creation throws a JAXBException, the field stays null, so the next call tries
			// again.
			context = JAXBContext.newInstance(classes);
		}
		return context;
	}

	public Marshaller createMarshaller() throws JAXBException {
		return getContext().createMarshaller();
	}

	public Unmarshaller createUnmarshaller() throws JAXBException {
		return getContext().createUnmarshaller();
	}
}
