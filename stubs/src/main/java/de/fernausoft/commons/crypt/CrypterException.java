package de.fernausoft.commons.crypt;

/**
 * Stand-in for the commons library's crypter exception, which no registry serves.
 */
public class CrypterException extends Exception {

	private static final long serialVersionUID = 1L;

	public CrypterException(Throwable cause) {
		
		super(cause);
	}
}
