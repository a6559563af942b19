/*
 * Callbacks on engine creation, server start, and the beginning of shutdown.
 */
package de.pridanex.core;

import de.pridanex.core.engine.ServerEngine;

public interface ServerContextListener {

	void engineCreated(ServerEngine engine);

	void serverStarted();

	void serverShutdownInitiating();
}
