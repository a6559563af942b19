package de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The fSales web service that FSALES (fmade) calls: customers, contact persons, vehicles and invoices of the
 * DMS, and changes to customers and contact persons.
 */
@WebService(name = "FsalesWebService", targetNamespace = "http://fmade.at/")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface FsalesWebService {

	// The request carries no elements, and the answer's return is a primitive int count.
	@WebMethod
	@WebResult(name = "getCustomerCountResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	GetCustomerCountResponse getCustomerCount(@WebParam(name = "getCustomerCount", targetNamespace = "http://fmade.at/", partName = "parameters") GetCustomerCount parameters) throws Exception_Exception;

	// Fetch counterpart of getCustomerCount. The names in WebParam and WebResult are the element
	// names on the wire, so renaming them breaks the contract with the caller.
	@WebMethod
	@WebResult(name = "getCustomersResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	GetCustomersResponse getCustomers(@WebParam(name = "getCustomers", targetNamespace = "http://fmade.at/", partName = "parameters") GetCustomers parameters) throws Exception_Exception;

	// The request is empty, and the answer's int return is 0 until an implementation sets it.
	@WebMethod
	@WebResult(name = "getCustomerVehicleCountResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	GetCustomerVehicleCountResponse getCustomerVehicleCount(@WebParam(name = "getCustomerVehicleCount", targetNamespace = "http://fmade.at/", partName = "parameters") GetCustomerVehicleCount parameters) throws Exception_Exception;

	// Takes the ints arg0 and arg1, each 0 when left unset, and is the fetch partner of
	// getCustomerVehicleCount.
	@WebMethod
	@WebResult(name = "getCustomerVehiclesResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	GetCustomerVehiclesResponse getCustomerVehicles(@WebParam(name = "getCustomerVehicles", targetNamespace = "http://fmade.at/", partName = "parameters") GetCustomerVehicles parameters) throws Exception_Exception;

	// The request is empty, and the count comes back as the primitive int in
	// GetContactPersonCountResponse.
	@WebMethod
	@WebResult(name = "getContactPersonCountResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	GetContactPersonCountResponse getContactPersonCount(@WebParam(name = "getContactPersonCount", targetNamespace = "http://fmade.at/", partName = "parameters") GetContactPersonCount parameters) throws Exception_Exception;

	// Takes ints arg0 and arg1 and answers with one string in return rather than a typed list, so
	// any structure inside that string is agreed outside this contract.
	@WebMethod
	@WebResult(name = "getContactPersonsResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	GetContactPersonsResponse getContactPersons(@WebParam(name = "getContactPersons", targetNamespace = "http://fmade.at/", partName = "parameters") GetContactPersons parameters) throws Exception_Exception;

	// The request carries nothing, and the answer holds a primitive int that reads 0 when never
	// set.
	@WebMethod
	@WebResult(name = "getAllInvoiceCountResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	GetAllInvoiceCountResponse getAllInvoiceCount(@WebParam(name = "getAllInvoiceCount", targetNamespace = "http://fmade.at/", partName = "parameters") GetAllInvoiceCount parameters) throws Exception_Exception;

	// Has the same shape as getContactPersons, with two int arguments in and one string out.
	@WebMethod
	@WebResult(name = "getAllInvoicesResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	GetAllInvoicesResponse getAllInvoices(@WebParam(name = "getAllInvoices", targetNamespace = "http://fmade.at/", partName = "parameters") GetAllInvoices parameters) throws Exception_Exception;

	// Counting operation paired with getNewInvoice, and its wire names are exactly
	// getNewInvoicesCount and getNewInvoicesCountResponse.
	@WebMethod
	@WebResult(name = "getNewInvoicesCountResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	GetNewInvoicesCountResponse getNewInvoicesCount(@WebParam(name = "getNewInvoicesCount", targetNamespace = "http://fmade.at/", partName = "parameters") GetNewInvoicesCount parameters) throws Exception_Exception;

	// Its response element is getNewInvoiceResponse, and like every read here it reports failure
	// through Exception_Exception.
	@WebMethod
	@WebResult(name = "getNewInvoiceResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	GetNewInvoiceResponse getNewInvoice(@WebParam(name = "getNewInvoice", targetNamespace = "http://fmade.at/", partName = "parameters") GetNewInvoice parameters) throws Exception_Exception;

	// First of the writing operations, with a single string arg0 in and a single string return
	// out.
	@WebMethod
	@WebResult(name = "changeCustomerResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	ChangeCustomerResponse changeCustomer(@WebParam(name = "changeCustomer", targetNamespace = "http://fmade.at/", partName = "parameters") ChangeCustomer parameters) throws Exception_Exception;

	// Has the same string-in, string-out shape as changeCustomer.
	@WebMethod
	@WebResult(name = "createNewCustomerResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	CreateNewCustomerResponse createNewCustomer(@WebParam(name = "createNewCustomer", targetNamespace = "http://fmade.at/", partName = "parameters") CreateNewCustomer parameters) throws Exception_Exception;

	// Takes string arg0 and gives back string return, like the customer operations.
	@WebMethod
	@WebResult(name = "createNewContactPersonResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	CreateNewContactPersonResponse createNewContactPerson(@WebParam(name = "createNewContactPerson", targetNamespace = "http://fmade.at/", partName = "parameters") CreateNewContactPerson parameters) throws Exception_Exception;

	// Also string in and string out, and a failure reaches the caller as Exception_Exception.
	@WebMethod
	@WebResult(name = "changeContactPersonResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	ChangeContactPersonResponse changeContactPerson(@WebParam(name = "changeContactPerson", targetNamespace = "http://fmade.at/", partName = "parameters") ChangeContactPerson parameters) throws Exception_Exception;

	// Takes one string arg0 and answers with a string return.
	@WebMethod
	@WebResult(name = "deleteContactPersonResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	DeleteContactPersonResponse deleteContactPerson(@WebParam(name = "deleteContactPerson", targetNamespace = "http://fmade.at/", partName = "parameters") DeleteContactPerson parameters) throws Exception_Exception;

	// Bound on the wire to the elements getSalesVehicleDetail and getSalesVehicleDetailResponse.
	@WebMethod
	@WebResult(name = "getSalesVehicleDetailResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	GetSalesVehicleDetailResponse getSalesVehicleDetail(@WebParam(name = "getSalesVehicleDetail", targetNamespace = "http://fmade.at/", partName = "parameters") GetSalesVehicleDetail parameters) throws Exception_Exception;

	// Like every operation here, its request wrapper is the entire body part named parameters.
	@WebMethod
	@WebResult(name = "searchSalesVehiclesResponse", targetNamespace = "http://fmade.at/", partName = "parameters")
	SearchSalesVehiclesResponse searchSalesVehicles(@WebParam(name = "searchSalesVehicles", targetNamespace = "http://fmade.at/", partName = "parameters") SearchSalesVehicles parameters) throws Exception_Exception;
}
