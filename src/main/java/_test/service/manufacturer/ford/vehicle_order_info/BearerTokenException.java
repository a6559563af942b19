package _test.service.manufacturer.ford.vehicle_order_info;

/**
 * The test program got no token.
 */
public class BearerTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public BearerTokenException(String message, Throwable cause) {
		super(message, cause);
	}
}
