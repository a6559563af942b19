/*
 * Carries one status entry of a repair-order response as four strings, ResultStatus, Message, Code
 * and Detail, bound by JAXB in that order.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * It has the same shape as the parts package's MessageHeader but is a distinct class, so entries
 * have to be copied field by field between the two.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageHeader", propOrder = { "resultStatus", "message", "code", "detail" })
public class MessageHeader {

	@XmlElement(name = "ResultStatus")
	protected String resultStatus;

	@XmlElement(name = "Message")
	protected String message;

	@XmlElement(name = "Code")
	protected String code;

	@XmlElement(name = "Detail")
	protected String detail;

	public String getResultStatus() {
		
		return resultStatus;
	}

	public void setResultStatus(String value) {
		
		this.resultStatus = value;
	}

	public String getMessage() {
		
		return message;
	}

	public void setMessage(String value) {
		
		this.message = value;
	}

	public String getCode() {
		
		return code;
	}

	public void setCode(String value) {
		
		this.code = value;
	}

	public String getDetail() {
		
		return detail;
	}

	public void setDetail(String value) {
		
		this.detail = value;
	}
}
