/*
 * Holds the three strings sent as the TransactionHeader of the opcode service. JAXB reads and
 * writes the fields directly, and the getters and setters only give plain Java access.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order to Username, Password, DealerID, and a null field is left out
 * when marshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionHeader", propOrder = { "username", "password", "dealerID" })
public class TransactionHeader {

	@XmlElement(name = "Username")
	protected String username;

	@XmlElement(name = "Password")
	protected String password;

	@XmlElement(name = "DealerID")
	protected String dealerID;

	public String getUsername() {
		
		return username;
	}

	public void setUsername(String value) {
		
		this.username = value;
	}

	public String getPassword() {
		
		return password;
	}

	public void setPassword(String value) {
		
		this.password = value;
	}

	public String getDealerID() {
		
		return dealerID;
	}

	public void setDealerID(String value) {
		
		this.dealerID = value;
	}
}
