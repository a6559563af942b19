/*
 * Puts the bearer token into the protocol headers of each outgoing CXF message, creating the
 * header map when the message has none yet. Every message triggers a fresh token request.
 */
package de.pridanex.core.central;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Adds "Authorization: Bearer <token>" to the HTTP headers of every outgoing SOAP message.
 */
public class BearerTokenOutInterceptorCXF extends AbstractPhaseInterceptor<Message> {

	private final BearerTokenRequestor requestor;

	public BearerTokenOutInterceptorCXF(BearerTokenRequestor requestor) {
		
		// The POST_LOGICAL phase runs before the send phases that write the HTTP headers, so the
		// entry added here is sent.
		super(Phase.POST_LOGICAL);
		this.requestor = requestor;
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		
		Map<String, List<String>> headers = CastUtils.cast((Map<?, ?>) message.get(Message.PROTOCOL_HEADERS));
		
		// A new map is case-insensitive and is stored back on the message so that the transport
		// picks it up.
		if(headers == null) {
			
			headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			message.put(Message.PROTOCOL_HEADERS, headers);
		}
		
		try {
			
			// Put replaces any Authorization value already present.
			headers.put("Authorization", Collections.singletonList("Bearer " + requestor.requestBearerToken().getToken()));
			
		} catch(BearerTokenException e) {
			
			// A Fault stops the call instead of sending it without the header.
			throw new Fault(e);
		}
	}
}
