package _generated.service.manufacturer.ford.fhdsales.org.tempuri;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * FHDSales customer service. The port is built from the annotations of IServiceCustomer (its
 * security policy included) and addresses ADDRESS unless the request context names another.
 */
@WebServiceClient(name = "ServiceCustomer", targetNamespace = "http://tempuri.org/")
public class ServiceCustomer extends Service {

	public final static QName SERVICE = new QName("http://tempuri.org/", "ServiceCustomer");
	public final static QName CustomBindingIServiceCustomer = new QName("http://tempuri.org/", "CustomBinding_IServiceCustomer");
	public final static String ADDRESS = "https://fhdsales.dealerconnection.com/ServiceCustomer.svc";

	public ServiceCustomer() {
		super(null, SERVICE);
		addPort(CustomBindingIServiceCustomer, SOAPBinding.SOAP11HTTP_BINDING, ADDRESS);
	}

	@WebEndpoint(name = "CustomBinding_IServiceCustomer")
	public IServiceCustomer getCustomBindingIServiceCustomer() {
		return super.getPort(CustomBindingIServiceCustomer, IServiceCustomer.class);
	}
}
