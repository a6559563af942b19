package _test.service.manufacturer.ford.vehicle_order_info;

/**
 * The access token of the test program.
 */
public class BearerToken {

	private final String token;

	public BearerToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
