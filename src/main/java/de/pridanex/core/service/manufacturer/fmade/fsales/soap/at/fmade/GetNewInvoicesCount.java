package de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of the operation getNewInvoicesCount.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetNewInvoicesCount", propOrder = {})
@XmlRootElement(name = "getNewInvoicesCount", namespace = "http://fmade.at/")
public class GetNewInvoicesCount {

}
