/*
 * Sets the bearer token as the Authorization header on each request of an Apache HttpClient, and
 * asks the requestor again every time.
 */
package de.pridanex.core.central;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Adds "Authorization: Bearer <token>" to every request of an Apache HttpClient.
 */
public class BearerTokenOutInterceptorHttpClient implements HttpRequestInterceptor {

	private final BearerTokenRequestor requestor;

	public BearerTokenOutInterceptorHttpClient(BearerTokenRequestor requestor) {
		
		this.requestor = requestor;
	}

	@Override
	public void process(HttpRequest request, HttpContext context) throws IOException {
		
		try {
			
			// setHeader replaces an existing Authorization header rather than adding a second one.
			request.setHeader("Authorization", "Bearer " + requestor.requestBearerToken().getToken());
			
		} catch(BearerTokenException e) {
			
			// process may only throw IOException, so a token failure is wrapped in one and the
			// request fails.
			throw new IOException(e.getMessage(), e);
		}
	}
}
