/*
 * Tests the night-routine requests of the "dms" receiver, sent through generic routing. A global
 * start for company 0 must come before any company start. A company may only be started once and
 * only ended after it was started. The status persists across a restart in the same repository.
 */
package de.pridanex.core.dms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.core.ServerContext;
import de.pridanex.core.client.LocalClientSession;
import de.pridanex.shared.security.DMSUser;

class GenericDMSMessageReceiverTest {

	/**
	 * Builds a "dms" request from alternating key and value arguments. Each key must be a String,
	 * and an odd count fails on the missing value. The client session is taken from the login when
	 * one is given.
	 */
	private static GenericResponse fire(ServerContext context, LoginSession login, String method, Object... params) throws ServiceException {

		GenericRequest request = new GenericRequest("dms", method);
		for (int i = 0; i < params.length; i += 2) {
			request.put((String) params[i], params[i + 1]);
		}
		return context.getGenericMessageReceiverContext().fireGenericServerMessage(login == null ? null : login.getClientSession(), login, request);
	}

	@Test
	void nightRoutineThroughGenericRouting() throws Exception {

		File tree = DMSTestTree.copy();
		ServerContext context = DMSTestTree.start(tree);
		try {
			// The company 0 start opens the run. Only then is the start for company 1 accepted,
			// and a second start for company 1 is refused.
			assertEquals("OK", fire(context, null, "startNachtroutine", "firma", 0).getResponse().getString("result"));
			assertEquals("OK", fire(context, null, "startNachtroutine", "firma", 1).getResponse().getString("result"));
			assertThrows(ServiceException.class, () -> fire(context, null, "startNachtroutine", "firma", 1));
			assertThrows(ServiceException.class, () -> fire(context, null, "endeNachtroutine", "firma", 2, "success", true));
			// Ending company 1 with success false and a log returns the empty response. Ending
			// company 2, which never started, throws instead.
			assertSame(GenericResponse.EMPTY_RESPONSE, fire(context, null, "endeNachtroutine", "firma", 1, "success", false, "log", "Abbruch"));
		} finally {
			context.shutdown();
		}

		// After a restart, the entries for companies 0 and 1 are still present. Company 1 stays
		// refused, and company 2 may still start.
		ServerContext restarted = ServerContext.start(context.getRepositoryDir());
		try {
			NRStatusContext status = restarted.getDmsEngine().getGenericMessageReceiver().getNRStatusContext();
			assertTrue(status.containsEntryForCompany(0) && status.containsEntryForCompany(1));
			assertThrows(ServiceException.class, () -> fire(restarted, null, "startNachtroutine", "firma", 1));
			assertEquals("OK", fire(restarted, null, "startNachtroutine", "firma", 2).getResponse().getString("result"));
			fire(restarted, null, "endeNachtroutine", "firma", 0, "success", true);
			// Ending company 0 closes the run, so no last company status remains.
			assertNull(status.getLastCompanyStatus());

			DMSUser user = new DMSUser();
			user.setFirma(1);
			LoginSession login = new LocalClientSession("Arbeitsplatz 1").login(user, null);
			File firma1 = new File(tree, "daten/firma-1.properties");
			// The failed run left nachtroutine=warning in company 1's file. releaseNachtroutine
			// from a login of company 1 sets it to ok and returns the empty response.
			assertTrue(Files.readString(firma1.toPath()).contains("nachtroutine=warning"));
			assertSame(GenericResponse.EMPTY_RESPONSE, fire(restarted, login, "releaseNachtroutine"));
			assertTrue(Files.readString(firma1.toPath()).contains("nachtroutine=ok"));
		} finally {
			restarted.shutdown();
		}
	}

	/**
	 * The requests are refused without a preceding global start: a company start, a company 0 end
	 * with nothing started, and a start that has no firma parameter.
	 */
	@Test
	void companyStartWithoutGlobalStartIsRefused() throws Exception {

		ServerContext context = DMSTestTree.start(DMSTestTree.copy());
		try {
			assertThrows(ServiceException.class, () -> fire(context, null, "startNachtroutine", "firma", 1));
			assertThrows(ServiceException.class, () -> fire(context, null, "endeNachtroutine", "firma", 0, "success", true));
			assertThrows(ServiceException.class, () -> fire(context, null, "startNachtroutine"));
		} finally {
			context.shutdown();
		}
	}
}
