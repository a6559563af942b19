/*
 * Root message element of a write answer. Two attributes describe the data provider and the
 * interface version, and they are followed by any number of error elements and then one optional
 * success element, all using ResponseType.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.response;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The answer to a write: its errors or its success.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Message", propOrder = {"error", "success"})
@XmlRootElement(name = "message")
public class Message {

	@XmlAttribute(name = "dataProvider")
	protected String dataProvider;
	// A primitive int attribute is always written, as 0 if never set, while a null dataProvider
	// omits its attribute.
	@XmlAttribute(name = "interfaceVersion")
	protected int interfaceVersion;
	@XmlElement(name = "error")
	protected List<ResponseType> error;
	@XmlElement(name = "success")
	protected ResponseType success;

	public void setDataProvider(String value) {
		this.dataProvider = value;
	}

	public void setInterfaceVersion(int value) {
		this.interfaceVersion = value;
	}

	// Creates the list on first use and returns the live list, so callers add errors to it
	// directly. A list that is never touched stays null and writes no error element.
	public List<ResponseType> getError() {
		if (error == null) {
			error = new ArrayList<>();
		}
		return error;
	}

	public ResponseType getSuccess() {
		return success;
	}

	public void setSuccess(ResponseType value) {
		this.success = value;
	}
}
