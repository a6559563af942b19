/*
 * Gets the token through LicenseTokenClient for the HOST_UNIQUE_ID server property. The property
 * is read on each call, so a changed id takes effect with the next token.
 */
package de.pridanex.core.central;

import de.kfz3000plus.shared.license.LicenseException;
import de.kfz3000plus.shared.license.LicenseTokenClient;
import de.pridanex.core.ServerContext;
import de.pridanex.core.statics.Environment;

/**
 * Requests the token for this installation (its host id) from the licence server.
 */
public class BearerTokenRequestorImpl implements BearerTokenRequestor {

	private final ServerContext serverContext;
	/**
	 * One client serves every request of this requestor.
	 */
	private final LicenseTokenClient tokenClient = new LicenseTokenClient();

	public BearerTokenRequestorImpl(ServerContext serverContext) {
		
		this.serverContext = serverContext;
	}

	@Override
	public BearerToken requestBearerToken() throws BearerTokenException {
		
		try {
			
			return new BearerToken(tokenClient.requestToken(serverContext.getServerProperties().getProperty(Environment.HOST_UNIQUE_ID)));
			
		} catch(LicenseException e) {
			
			// The interceptors translate this exception into their own failure types.
			throw new BearerTokenException("Kein Token vom Lizenzserver", e);
		}
	}
}
