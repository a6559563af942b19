package de.kfz3000plus.shared.license;

/**
 * Stand-in for the token service of the maker's licence server, which can't be had. It refuses
 * every request, so no bearer token for the central server is ever issued.
 */
public class LicenseTokenClient {

	public String requestToken(String licenseId) throws LicenseException {
		
		throw new LicenseException("Lizenzserver nicht erreichbar: kein Token für " + licenseId);
	}
}
