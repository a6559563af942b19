/*
 * CallbackHandler that answers each WS-Security password request with the key password held in
 * FordService, creating a new String from the char array for every callback. Any other kind of
 * callback is rejected with UnsupportedCallbackException.
 */
package de.pridanex.core.service.manufacturer.ford;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.wss4j.common.ext.WSPasswordCallback;

/**
 * Gives WS-Security the password of the private key in {@link FordService#getOwnKeyStore()}.
 */
public class FordKeystorePasswordCallback implements CallbackHandler {

	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			// A single foreign callback stops the loop, and the callbacks before it have already
			// received the password.
			if (!(callback instanceof WSPasswordCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			((WSPasswordCallback) callback).setPassword(new String(FordService.OWN_KEY_PASSWORD));
		}
	}
}
