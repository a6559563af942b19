package _test.service.manufacturer.ford.vmi;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.apache.wss4j.common.ext.WSPasswordCallback;

/**
 * Test programs: the in-memory key store of AbstractFordstarTestClass keeps its key under an empty
 * password.
 */
public class PasswordCallback implements CallbackHandler {

	@Override
	public void handle(Callback[] callbacks) {
		for (Callback callback : callbacks) {
			if (callback instanceof WSPasswordCallback) {
				((WSPasswordCallback) callback).setPassword("");
			}
		}
	}
}
