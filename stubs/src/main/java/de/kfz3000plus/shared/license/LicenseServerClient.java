package de.kfz3000plus.shared.license;

/**
 * Stand-in for the client of the maker's licence server, which can't be had. It refuses every
 * request, so no contract is ever active.
 */
public class LicenseServerClient {

	public void checkContract(String hostId) throws LicenseException {
		
		throw new LicenseException("Lizenzserver nicht erreichbar: Vertrag für " + hostId + " nicht bestätigt");
	}
}
