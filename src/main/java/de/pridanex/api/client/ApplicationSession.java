/*
 * Holds the id and name of an application opened in a login, both fixed at construction; toString
 * prints them, for example a name X with id 7 as "X [7]".
 */
package de.pridanex.api.client;

/**
 * Eine in einer Anmeldung geöffnete Anwendung.
 */
public class ApplicationSession {

	private final int applicationId;
	private final String name;

	public ApplicationSession(int applicationId, String name) {

		this.applicationId = applicationId;
		this.name = name;
	}

	public int getApplicationId() {

		return applicationId;
	}

	@Override
	public String toString() {

		return name + " [" + applicationId + "]";
	}
}
