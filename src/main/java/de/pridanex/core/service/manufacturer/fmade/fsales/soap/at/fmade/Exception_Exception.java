package de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade;

import javax.xml.ws.WebFault;

/**
 * The SOAP fault of the fSales web service, carrying an {@link Exception} as its detail.
 */
@WebFault(name = "Exception", targetNamespace = "http://fmade.at/")
public class Exception_Exception extends java.lang.Exception {

	private static final long serialVersionUID = 1L;

	private final Exception faultInfo;

	public Exception_Exception(String message, Exception faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public Exception_Exception(String message, Exception faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	public Exception getFaultInfo() {
		return faultInfo;
	}
}
