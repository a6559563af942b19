/**
 * Qualifies the elements of this package's classes with the namespace that the operations use.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "http://tempuri.org/", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package _generated.service.manufacturer.ford.fhdsales.org.tempuri;
