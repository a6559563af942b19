package de.pridanex.core;

/**
 * Which central-server environment the server talks to (setting service.endpoint).
 */
public enum ServiceEndpointType {
	LIVE, QA, DEV
}
