package _test.service.manufacturer.ford.vmi;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;

/**
 * Test programs: drops the STAR transport header payloadManifest of an answer, which the ports do
 * not read.
 */
public class RemovePayloadManifestHeaderInterceptor extends AbstractSoapInterceptor {

	public RemovePayloadManifestHeaderInterceptor() {
		super(Phase.PRE_PROTOCOL);
	}

	@Override
	public void handleMessage(SoapMessage message) throws Fault {
		message.getHeaders().removeIf(header -> "payloadManifest".equals(header.getName().getLocalPart()));
	}
}
