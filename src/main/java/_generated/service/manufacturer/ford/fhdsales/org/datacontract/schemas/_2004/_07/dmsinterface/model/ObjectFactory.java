/*
 * Lets JAXB create HeaderType instances; the service interface lists it in XmlSeeAlso.
 */
package _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.model;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public HeaderType createHeaderType() {
		return new HeaderType();
	}
}
