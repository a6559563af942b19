/*
 * Gives JAXB a factory for every request, response and fault type of the service; the @XmlRegistry
 * annotation is what makes a JAXB context look here for creation methods. Each method calls a
 * no-argument constructor and sets nothing, so every new object starts with Java defaults: null
 * references and 0 for ints. Request and response types come in pairs, one pair per remote
 * operation. Callers fill a request through its setters before marshalling, and JAXB fills a
 * response while unmarshalling.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the request, response and fault types of the fSales web service (JAXB registry).
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * The pattern starts here: one method for the request, then one for its response. All later
	 * methods repeat it.
	 */
	public GetCustomerCount createGetCustomerCount() {
		return new GetCustomerCount();
	}

	public GetCustomerCountResponse createGetCustomerCountResponse() {
		return new GetCustomerCountResponse();
	}

	public GetCustomers createGetCustomers() {
		return new GetCustomers();
	}

	public GetCustomersResponse createGetCustomersResponse() {
		return new GetCustomersResponse();
	}

	public GetCustomerVehicleCount createGetCustomerVehicleCount() {
		return new GetCustomerVehicleCount();
	}

	public GetCustomerVehicleCountResponse createGetCustomerVehicleCountResponse() {
		return new GetCustomerVehicleCountResponse();
	}

	public GetCustomerVehicles createGetCustomerVehicles() {
		return new GetCustomerVehicles();
	}

	public GetCustomerVehiclesResponse createGetCustomerVehiclesResponse() {
		return new GetCustomerVehiclesResponse();
	}

	public GetContactPersonCount createGetContactPersonCount() {
		return new GetContactPersonCount();
	}

	public GetContactPersonCountResponse createGetContactPersonCountResponse() {
		return new GetContactPersonCountResponse();
	}

	public GetContactPersons createGetContactPersons() {
		return new GetContactPersons();
	}

	public GetContactPersonsResponse createGetContactPersonsResponse() {
		return new GetContactPersonsResponse();
	}

	public GetAllInvoiceCount createGetAllInvoiceCount() {
		return new GetAllInvoiceCount();
	}

	public GetAllInvoiceCountResponse createGetAllInvoiceCountResponse() {
		return new GetAllInvoiceCountResponse();
	}

	public GetAllInvoices createGetAllInvoices() {
		return new GetAllInvoices();
	}

	public GetAllInvoicesResponse createGetAllInvoicesResponse() {
		return new GetAllInvoicesResponse();
	}

	/**
	 * The count request has no fields, so the object returned here marshals to an empty element.
	 */
	public GetNewInvoicesCount createGetNewInvoicesCount() {
		return new GetNewInvoicesCount();
	}

	/**
	 * The int return field of this response is 0 until unmarshalling sets it.
	 */
	public GetNewInvoicesCountResponse createGetNewInvoicesCountResponse() {
		return new GetNewInvoicesCountResponse();
	}

	/**
	 * Both int arguments of the new request are 0 until their setters run, and 0 is what gets sent
	 * if they are left alone.
	 */
	public GetNewInvoice createGetNewInvoice() {
		return new GetNewInvoice();
	}

	public GetNewInvoiceResponse createGetNewInvoiceResponse() {
		return new GetNewInvoiceResponse();
	}

	public ChangeCustomer createChangeCustomer() {
		return new ChangeCustomer();
	}

	public ChangeCustomerResponse createChangeCustomerResponse() {
		return new ChangeCustomerResponse();
	}

	public CreateNewCustomer createCreateNewCustomer() {
		return new CreateNewCustomer();
	}

	public CreateNewCustomerResponse createCreateNewCustomerResponse() {
		return new CreateNewCustomerResponse();
	}

	public CreateNewContactPerson createCreateNewContactPerson() {
		return new CreateNewContactPerson();
	}

	public CreateNewContactPersonResponse createCreateNewContactPersonResponse() {
		return new CreateNewContactPersonResponse();
	}

	public ChangeContactPerson createChangeContactPerson() {
		return new ChangeContactPerson();
	}

	public ChangeContactPersonResponse createChangeContactPersonResponse() {
		return new ChangeContactPersonResponse();
	}

	public DeleteContactPerson createDeleteContactPerson() {
		return new DeleteContactPerson();
	}

	public DeleteContactPersonResponse createDeleteContactPersonResponse() {
		return new DeleteContactPersonResponse();
	}

	/**
	 * The string argument starts as null, and a null argument is omitted when the request is
	 * marshalled.
	 */
	public GetSalesVehicleDetail createGetSalesVehicleDetail() {
		return new GetSalesVehicleDetail();
	}

	public GetSalesVehicleDetailResponse createGetSalesVehicleDetailResponse() {
		return new GetSalesVehicleDetailResponse();
	}

	public SearchSalesVehicles createSearchSalesVehicles() {
		return new SearchSalesVehicles();
	}

	public SearchSalesVehiclesResponse createSearchSalesVehiclesResponse() {
		return new SearchSalesVehiclesResponse();
	}

	/**
	 * The fault type is built the same way, with no arguments and no state set here.
	 */
	public Exception createException() {
		return new Exception();
	}
}
