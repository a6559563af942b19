/**
 * Binds the types of this package to their own data contract namespace, with local child elements
 * namespace-qualified.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "http://schemas.datacontract.org/2004/07/Configurator.Common", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.common;
