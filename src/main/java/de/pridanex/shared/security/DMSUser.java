package de.pridanex.shared.security;

/**
 * Benutzer des DMS, angemeldet in einer Firma.
 */
public class DMSUser extends User {

	private int firma;

	public int getFirma() {

		return firma;
	}

	public void setFirma(int firma) {

		this.firma = firma;
	}
}
