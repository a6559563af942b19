/*
 * Carries the dealer code that insertCustomer sends as a SOAP header instead of in the body.
 */
package _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HeaderType", propOrder = {"ffeDealerCode"})
public class HeaderType {

	// A null value leaves the FfeDealerCode element out of the header.
	@XmlElement(name = "FfeDealerCode")
	protected String ffeDealerCode;

	public String getFfeDealerCode() {
		return ffeDealerCode;
	}

	public void setFfeDealerCode(String value) {
		this.ffeDealerCode = value;
	}
}
