package de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of the operation getAllInvoiceCount.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetAllInvoiceCount", propOrder = {})
@XmlRootElement(name = "getAllInvoiceCount", namespace = "http://fmade.at/")
public class GetAllInvoiceCount {

}
