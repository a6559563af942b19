/*
 * Tests how GenericMessageReceiverContext routes a request to the receiver registered under its
 * target name. A receiver for "Test::Echo" is registered before each test; it echoes a parameter,
 * returns VOID, or throws NO_SUCH_METHOD. The tests check normal dispatch, an unknown target, and
 * an error raised by the receiver.
 */
package de.pridanex.core.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.lanvotix.generic.GenericServletResponse;
import de.pridanex.api.comm.endpoint.ServiceException;

class GenericMessageReceiverContextTest {

	/**
	 * JUnit creates a new test instance for each method, so each test starts with its own context.
	 */
	private final GenericMessageReceiverContext context = new GenericMessageReceiverContext();

	@BeforeEach
	void register() {
		context.setGenericServerMessageReceiver("Test::Echo", (method, parameter) -> {
			switch (method) {
				case "echo":
					return JSONMethodResponse.newBuilder().put("echo", parameter.getRequestParameter().getString("text")).build();
				case "void":
					// VOID from a receiver is turned into GenericResponse.EMPTY_RESPONSE by the
					// context, as the next test shows.
					return GenericServletResponse.VOID;
				default:
					throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
			}
		});
	}

	@Test
	void requestReachesRegisteredReceiver() throws Exception {
		GenericResponse response = context.fireGenericServerMessage(null, null, new GenericRequest("Test::Echo", "echo").put("text", "hallo"));
		assertEquals("hallo", response.getResponse().getString("echo"));
		assertSame(GenericResponse.EMPTY_RESPONSE, context.fireGenericServerMessage(null, null, new GenericRequest("Test::Echo", "void")));
	}

	@Test
	void unknownTargetIsRefused() {
		// Once the receiver is removed, the target is unknown. The context then throws a
		// ServiceException with no cause, unlike a receiver error.
		context.removeGenericServerMessageReceiver("Test::Echo");
		ServiceException e = assertThrows(ServiceException.class, () -> context.fireGenericServerMessage(null, null, new GenericRequest("Test::Echo", "echo")));
		assertNull(e.getCause());
	}

	@Test
	void unknownMethodCarriesReceiverError() {
		// An error from the receiver travels as the cause of the ServiceException. Wrapping the
		// exception in a new GenericException recovers the original error code.
		ServiceException e = assertThrows(ServiceException.class, () -> context.fireGenericServerMessage(null, null, new GenericRequest("Test::Echo", "gibtsNicht")));
		// so beantwortet DefaultCentralServerEngine.handleWebSocketGenericRequest die Anfrage als Fehler
		assertEquals(ErrorCode.NO_SUCH_METHOD, new GenericException(e).getErrorCode());
	}
}
