/**
 * Elements of this package default to the transport namespace and are written namespace-qualified,
 * local child elements included.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.starstandards.org/webservices/2005/10/transport", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update;
