/*
 * The constructor checks that the licence file exists, then reads it once as UTF-8 text with
 * surrounding whitespace trimmed. Each requestBearerToken call then asks the LicenseTokenClient
 * for a fresh token using that text. The base URL appears only in the error message.
 */
package _test.central;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import de.kfz3000plus.shared.license.LicenseException;
import de.kfz3000plus.shared.license.LicenseTokenClient;
import de.pridanex.core.central.BearerToken;
import de.pridanex.core.central.BearerTokenException;
import de.pridanex.core.central.BearerTokenRequestor;

/**
 * Token source of the manual test programs: requests the token for the given licence file from the
 * licence server's token service.
 */
public class BearerTokenRequestorImpl implements BearerTokenRequestor {

	private final String authBaseUrl;
	private final String license;
	private final LicenseTokenClient tokenClient = new LicenseTokenClient();

	public BearerTokenRequestorImpl(String authBaseUrl, String licenseFile, String licensePassword) throws LicenseException, IOException {
		
		// A missing path or a directory is rejected with a LicenseException before anything is
		// read.
		if(!Files.isRegularFile(Path.of(licenseFile))) {
			
			throw new LicenseException("Lizenzdatei nicht gefunden: " + licenseFile);
		}
		
		this.authBaseUrl = authBaseUrl;
		// trim removes leading and trailing whitespace, such as a final newline, so the token
		// request gets only the licence text.
		this.license = new String(Files.readAllBytes(Path.of(licenseFile)), StandardCharsets.UTF_8).trim();
	}

	@Override
	public BearerToken requestBearerToken() throws BearerTokenException {
		
		try {
			
			return new BearerToken(tokenClient.requestToken(license));
			
		} catch(LicenseException e) {
			
			// A failed token request is rethrown as a BearerTokenException, with the
			// LicenseException kept as its cause.
			throw new BearerTokenException("Kein Token für " + authBaseUrl, e);
		}
	}
}
