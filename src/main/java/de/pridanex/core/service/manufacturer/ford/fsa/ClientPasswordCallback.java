/*
 * Answers WS-Security password callbacks with the local key password held by FSAContext.
 */
package de.pridanex.core.service.manufacturer.ford.fsa;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.wss4j.common.ext.WSPasswordCallback;

/**
 * Gives WS-Security the password of the FSA key in the local key store.
 */
public class ClientPasswordCallback implements CallbackHandler {

	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		// Every callback gets the same password, whatever key it names. A callback of any other
		// type aborts with UnsupportedCallbackException, after the earlier callbacks in the array
		// have already been filled.
		for (Callback callback : callbacks) {
			if (!(callback instanceof WSPasswordCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			((WSPasswordCallback) callback).setPassword(new String(FSAContext.LocalKeyPassword));
		}
	}
}
