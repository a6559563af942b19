package de.pridanex.core.status;

import de.pridanex.api.status.StatusAppender;
import de.pridanex.core.engine.ServerEngine;

/**
 * Collects status data of the registered appenders and sends it to the central server.
 */
public interface ServerStatusEngine extends ServerEngine {

	void addStatusAppender(StatusAppender statusAppender);

	void sendPowerstate(int state);
}
