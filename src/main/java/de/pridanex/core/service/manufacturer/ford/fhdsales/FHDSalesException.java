/*
 * Checked exception for FHDSales requests, carrying a message and optionally the underlying cause
 * for chaining.
 */
package de.pridanex.core.service.manufacturer.ford.fhdsales;

/**
 * Error of an FHDSales request.
 */
public class FHDSalesException extends Exception {

	private static final long serialVersionUID = 1L;

	public FHDSalesException(String message) {
		super(message);
	}

	public FHDSalesException(String message, Throwable cause) {
		super(message, cause);
	}
}
