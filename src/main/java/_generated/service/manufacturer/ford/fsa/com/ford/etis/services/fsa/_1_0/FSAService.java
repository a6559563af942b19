package _generated.service.manufacturer.ford.fsa.com.ford.etis.services.fsa._1_0;

import javax.jws.WebService;

/**
 * Service endpoint interface of Ford's former FSA web service (no operation is called any more).
 */
@WebService(targetNamespace = FSAService_Service.NAMESPACE, name = "FSAService")
public interface FSAService {
}
