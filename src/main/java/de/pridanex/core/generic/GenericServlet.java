package de.pridanex.core.generic;

import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;

/**
 * Empfänger generischer Anfragen, im GenericMessageReceiverContext unter seinem Namen registriert.
 */
public interface GenericServlet {

	GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException;
}
