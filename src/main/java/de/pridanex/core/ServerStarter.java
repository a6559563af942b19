package de.pridanex.core;

import de.pridanex.core.statics.Environment;

/**
 * The program that started the server, named by the environment variable SERVERSTARTER.
 */
public enum ServerStarter {

	SERVERSTARTER_NONE, SERVERSTARTER_NET;

	public static ServerStarter fromEnvironment() {
		
		return "NET".equalsIgnoreCase(System.getenv(Environment.$ENV_SERVERSTARTER)) ? SERVERSTARTER_NET : SERVERSTARTER_NONE;
	}
}
