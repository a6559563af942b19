package _test.service.manufacturer.ford.vehicle_order_info;

/**
 * Token requests of the test program: the client-credentials flow of the VOI service's requestor at
 * the token endpoint of the scope's tenant.
 */
public class BearerTokenRequestorImpl {

	public BearerToken requestBearerToken(String clientId, String secret, String scope) throws BearerTokenException {
		String url = "https://login.microsoftonline.com/" + scope.substring(0, scope.indexOf('/') + 1) + "oauth2/v2.0/token";
		try {
			return new BearerToken(de.pridanex.core.service.manufacturer.ford.voi.BearerTokenRequestorImpl.requestBearerToken(url, clientId, secret, scope).getToken());
		} catch (de.pridanex.core.service.manufacturer.ford.voi.BearerTokenException e) {
			throw new BearerTokenException(e.getMessage(), e);
		}
	}
}
