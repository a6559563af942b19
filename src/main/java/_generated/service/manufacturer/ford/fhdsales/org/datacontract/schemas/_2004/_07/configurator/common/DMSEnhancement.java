/*
 * Empty binding for the DMSEnhancement schema type; with no fields and an empty propOrder, an
 * instance carries no content.
 */
package _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DMSEnhancement", propOrder = {})
public class DMSEnhancement {
}
