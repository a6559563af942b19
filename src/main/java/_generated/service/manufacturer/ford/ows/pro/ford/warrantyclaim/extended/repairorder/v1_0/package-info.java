/**
 * Sets the default XML namespace for JAXB mappings in this package, and local elements are
 * namespace-qualified.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:ford/warrantyclaim/extended/repairorder/v1.0", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package _generated.service.manufacturer.ford.ows.pro.ford.warrantyclaim.extended.repairorder.v1_0;
