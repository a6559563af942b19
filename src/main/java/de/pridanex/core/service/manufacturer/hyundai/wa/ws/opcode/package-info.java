/**
 * JAXB types of the Hyundai Workshop Automation web service (opcode), in the form wsimport makes from its WSDL.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "urn:hyundai:workshopautomation:opcode", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode;
