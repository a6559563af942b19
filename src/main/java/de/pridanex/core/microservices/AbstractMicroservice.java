package de.pridanex.core.microservices;

import de.pridanex.core.ServerContext;
import de.pridanex.core.generic.GenericServlet;

/**
 * A service of the server reachable through the generic requests: it registers itself as the
 * receiver named by its module name (not when built without a server, e.g. in a developer program).
 */
public abstract class AbstractMicroservice implements GenericServlet {

	protected AbstractMicroservice(ServerContext serverContext) {

		if (serverContext != null) {
			serverContext.getGenericMessageReceiverContext().setGenericServerMessageReceiver(getModuleName(), this);
		}
	}

	public abstract String getModuleName();
}
