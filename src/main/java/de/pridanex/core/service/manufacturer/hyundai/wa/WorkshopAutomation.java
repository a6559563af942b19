package de.pridanex.core.service.manufacturer.hyundai.wa;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.apache.log4j.Logger;

import de.pridanex.api.http.HTTPServerException;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.OPCodeSoap;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.PartsSoap;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.RepairOrderSoap;

/**
 * Publishes the SOAP endpoints of the Workshop Automation (OPCode, Parts, RepairOrder) through CXF on the
 * HTTP server engine, under /hyundai/wa/<name>. Each request's message is kept for its trace file.
 */
public class WorkshopAutomation {

	private static final Logger logger = Logger.getLogger(WorkshopAutomation.class);

	/**
	 * Servlet mount point; endpoint addresses are relative to it, so "/" + service name resolves
	 * below this path.
	 */
	public static final String PATH = "/hyundai/wa";

	/** Message property holding the bytes of the received SOAP message */
	static final String REQUEST_CONTENT = WorkshopAutomation.class.getName() + ".request";

	private final HyundaiService hyundaiService;
	/**
	 * Filled by publish and emptied by shutdown, so destroy is called once per published endpoint.
	 */
	private final List<Server> endpoints = new ArrayList<>();
	private Bus bus;
	private CXFNonSpringServlet servlet;

	public WorkshopAutomation(HyundaiService hyundaiService) {
		
		this.hyundaiService = hyundaiService;
	}

	public HyundaiService getHyundaiService() {
		
		return hyundaiService;
	}

	public void start() throws ServiceException {
		
		// A fresh bus per start keeps these endpoints apart from any other CXF use in the process;
		// the servlet routes requests to it.
		bus = BusFactory.newInstance().createBus();
		servlet = new CXFNonSpringServlet();
		servlet.setBus(bus);
		
		try {
			
			hyundaiService.getServerContext().getHttpServerEngine().addServlet(servlet, PATH + "/*");
			
		} catch(HTTPServerException e) {
			
			// If the servlet cannot be mounted, the bus is released before failing so nothing is
			// published on an unreachable servlet.
			bus.shutdown(false);
			throw new ServiceException("Die Endpunkte der Workshop Automation konnten nicht angemeldet werden", e);
		}
		
		// Publishing happens only after the servlet is mounted, because the relative addresses
		// need the servlet's bus and transport.
		publish(OPCodeSoap.class, new OpcodeImpl(this));
		publish(PartsSoap.class, new PartImpl(this));
		publish(RepairOrderSoap.class, new RepairOrderImpl(this));
	}

	private void publish(Class<?> serviceInterface, AbstractWAService implementation) {
		
		JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
		factory.setBus(bus);
		factory.setServiceClass(serviceInterface);
		factory.setServiceBean(implementation);
		factory.setAddress("/" + implementation.getServiceName());
		factory.getInInterceptors().add(new AbstractPhaseInterceptor<Message>(Phase.RECEIVE) {
			
			@Override
			public void handleMessage(Message message) throws Fault {
				
				// The stream can be read only once, so the whole body is buffered, stored as
				// REQUEST_CONTENT and put back as a new stream for the later SOAP parsing phases;
				// the entire request is held in memory.
				try(InputStream in = message.getContent(InputStream.class)) {
					
					byte[] content = in.readAllBytes();
					message.put(REQUEST_CONTENT, content);
					message.setContent(InputStream.class, new ByteArrayInputStream(content));
					
				} catch(IOException e) {
					
					// A read failure aborts the request as a CXF Fault.
					throw new Fault(e);
				}
			}
		});
		endpoints.add(factory.create());
		logger.info("Workshop Automation Endpunkt " + PATH + "/" + implementation.getServiceName() + " veröffentlicht");
	}

	public void shutdown() {
		
		for(Server endpoint : endpoints) {
			
			endpoint.destroy();
		}
		
		endpoints.clear();
		
		// servlet is null only if start never ran, in which case there is nothing to unmount and
		// no bus.
		if(servlet != null) {
			
			hyundaiService.getServerContext().getHttpServerEngine().removeServlet(servlet);
			bus.shutdown(false);
		}
	}
}
