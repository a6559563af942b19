package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the data transfer types (JAXB registry).
 */
@XmlRegistry
public class ObjectFactory {

	public InterfaceData createInterfaceData() {
		return new InterfaceData();
	}
}
