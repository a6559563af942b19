/*
 * Every FsalesWebService operation is routed through call. call attaches tracing, checks
 * availability, runs the inherited helper, writes debug output and turns runtime failures into
 * Exception_Exception. Customer vehicles and new invoices are delta exports: the count call stores
 * the current time in exportStarts under the export's key. A page call that reaches the end of the
 * list passes that time to setDateOfLastExport, so the next count starts from it. A page call with
 * no stored time records nothing, so clients must call count before paging.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;

import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.ChangeContactPerson;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.ChangeContactPersonResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.ChangeCustomer;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.ChangeCustomerResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.CreateNewContactPerson;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.CreateNewContactPersonResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.CreateNewCustomer;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.CreateNewCustomerResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.DeleteContactPerson;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.DeleteContactPersonResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.Exception_Exception;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.FsalesWebService;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetAllInvoiceCount;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetAllInvoiceCountResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetAllInvoices;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetAllInvoicesResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetContactPersonCount;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetContactPersonCountResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetContactPersons;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetContactPersonsResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomerCount;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomerCountResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomerVehicleCount;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomerVehicleCountResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomerVehicles;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomerVehiclesResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomers;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomersResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetNewInvoice;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetNewInvoiceResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetNewInvoicesCount;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetNewInvoicesCountResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetSalesVehicleDetail;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetSalesVehicleDetailResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.SearchSalesVehicles;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.SearchSalesVehiclesResponse;
import de.pridanex.core.service.ServiceException;

/**
 * The endpoint of the fSales web service. Each operation traces its messages, refuses while no company
 * is enabled, runs its helper of {@link AbstractFsalesService} and writes the debug file. The delta
 * exports (customer vehicles, new invoices) take the time of their count call as the date of the last
 * export once the page reaching the end of the list has been fetched.
 */
@WebService(endpointInterface = "de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.FsalesWebService", serviceName = "FsalesService", portName = "FsalesPort", targetNamespace = "http://fmade.at/")
public class FsalesService extends AbstractFsalesService implements FsalesWebService {

	/**
	 * The time of the last count call of each delta export, by its key of the last export date.
	 */
	private final Map<String, Date> exportStarts = new ConcurrentHashMap<>();

	/**
	 * Package-private, so it is built from within this package, as FsalesContext.start does.
	 */
	FsalesService(FsalesContext fsalesContext) throws ServiceException {
		super(fsalesContext);
	}

	/**
	 * Lets each operation pass its work as a lambda that may throw the SOAP fault type, so call
	 * can wrap every operation in the same way.
	 */
	private interface Operation<T> {
		T run() throws Exception_Exception;
	}

	/**
	 * Tracing is attached first, so the availability check already runs with it; debug output is
	 * written only for responses that came back without an exception. Faults that are already
	 * Exception_Exception are logged and rethrown unchanged. RuntimeExceptions are logged and
	 * converted by createException, so the client always receives the declared fault type.
	 */
	private <T> T call(String method, Object request, Operation<T> operation) throws Exception_Exception {
		attachTraceHandler(method);
		try {
			ensureSystemAvailability();
			T response = operation.run();
			debug(method, request, response);
			return response;
		} catch (Exception_Exception e) {
			logExcpetion(e);
			throw e;
		} catch (RuntimeException e) {
			logExcpetion(e);
			throw createException(e);
		}
	}

	/**
	 * Stores the time of the count call as the last export once the page from start (1-based) with
	 * count entries reaches the end of the total.
	 */
	private void recordExportAtEnd(String key, int start, int count, int total) {
		// start is 1-based, so the last position a page reaches is start - 1 + count. E.g. start
		// 101, count 50, total 150 gives 150 >= 150 and records; total 151 does not. A count past
		// the rest of the list also counts as the end.
		if (start - 1 + count >= total) {
			// remove rather than get, so a stored time is used once; a second end-of-list page
			// records nothing until the next count call stores a new time.
			Date exportStart = exportStarts.remove(key);
			if (exportStart != null) {
				setDateOfLastExport(key, exportStart);
			}
		}
	}

	@Override
	public GetCustomerCountResponse getCustomerCount(GetCustomerCount parameters) throws Exception_Exception {
		// Customers keep no start time here. The count passes the last customer export date to
		// buildCustomersCache, and getCustomers pages from the cache without calling
		// recordExportAtEnd.
		return call("getCustomerCount", parameters, () -> buildCustomersCache(getDateOfLastExport(LAST_CUSTOMER_EXPORT)));
	}

	@Override
	public GetCustomersResponse getCustomers(GetCustomers parameters) throws Exception_Exception {
		return call("getCustomers", parameters, () -> _getCustomersFromCache(parameters));
	}

	@Override
	public GetCustomerVehicleCountResponse getCustomerVehicleCount(GetCustomerVehicleCount parameters) throws Exception_Exception {
		return call("getCustomerVehicleCount", parameters, () -> {
			// The time is taken before counting, so the stored start is never later than the data
			// this count saw.
			exportStarts.put(LAST_CUSTOMER_VEHICLE_EXPORT, new Date());
			return _getCustomerVehicleCount(getDateOfLastExport(LAST_CUSTOMER_VEHICLE_EXPORT));
		});
	}

	@Override
	public GetCustomerVehiclesResponse getCustomerVehicles(GetCustomerVehicles parameters) throws Exception_Exception {
		return call("getCustomerVehicles", parameters, () -> {
			// since is read once and used for both the page and the total, so both use the same
			// date. It only moves inside recordExportAtEnd, after the page has been built.
			Date since = getDateOfLastExport(LAST_CUSTOMER_VEHICLE_EXPORT);
			GetCustomerVehiclesResponse response = _getCustomerVehicles(parameters, since);
			// The total is counted again on each page instead of being kept from the count call;
			// getArg0 and getArg1 are passed as the start and count of the page.
			recordExportAtEnd(LAST_CUSTOMER_VEHICLE_EXPORT, parameters.getArg0(), parameters.getArg1(), _getCustomerVehicleCount(since).getReturn());
			return response;
		});
	}

	@Override
	public GetContactPersonCountResponse getContactPersonCount(GetContactPersonCount parameters) throws Exception_Exception {
		return call("getContactPersonCount", parameters, () -> _getContactPersonCount());
	}

	@Override
	public GetContactPersonsResponse getContactPersons(GetContactPersons parameters) throws Exception_Exception {
		return call("getContactPersons", parameters, () -> _getContactPersons(parameters));
	}

	@Override
	public GetAllInvoiceCountResponse getAllInvoiceCount(GetAllInvoiceCount parameters) throws Exception_Exception {
		// The full invoice export reads no export date and records none, unlike
		// getNewInvoicesCount.
		return call("getAllInvoiceCount", parameters, () -> _getAllInvoiceCount());
	}

	@Override
	public GetAllInvoicesResponse getAllInvoices(GetAllInvoices parameters) throws Exception_Exception {
		return call("getAllInvoices", parameters, () -> _getAllInvoices(parameters));
	}

	@Override
	public GetNewInvoicesCountResponse getNewInvoicesCount(GetNewInvoicesCount parameters) throws Exception_Exception {
		return call("getNewInvoicesCount", parameters, () -> {
			// Same pattern as getCustomerVehicleCount, under the invoice key: the start time is
			// stored first, then counting uses the last invoice export date.
			exportStarts.put(LAST_INVOICES_EXPORT, new Date());
			return _getNewInvoiceCount(getDateOfLastExport(LAST_INVOICES_EXPORT));
		});
	}

	@Override
	public GetNewInvoiceResponse getNewInvoice(GetNewInvoice parameters) throws Exception_Exception {
		return call("getNewInvoice", parameters, () -> {
			Date since = getDateOfLastExport(LAST_INVOICES_EXPORT);
			GetNewInvoiceResponse response = _getNewInvoice(parameters, since);
			// Same end-of-list check as getCustomerVehicles, with the invoice key and the
			// new-invoice count for the same since date.
			recordExportAtEnd(LAST_INVOICES_EXPORT, parameters.getArg0(), parameters.getArg1(), _getNewInvoiceCount(since).getReturn());
			return response;
		});
	}

	@Override
	public ChangeCustomerResponse changeCustomer(ChangeCustomer parameters) throws Exception_Exception {
		// Write operations also pass through call, so they get the same availability check,
		// tracing and fault conversion as the reads.
		return call("changeCustomer", parameters, () -> _changeCustomer(parameters));
	}

	@Override
	public CreateNewCustomerResponse createNewCustomer(CreateNewCustomer parameters) throws Exception_Exception {
		return call("createNewCustomer", parameters, () -> _createNewCustomer(parameters));
	}

	@Override
	public CreateNewContactPersonResponse createNewContactPerson(CreateNewContactPerson parameters) throws Exception_Exception {
		return call("createNewContactPerson", parameters, () -> _createNewContactPerson(parameters));
	}

	@Override
	public ChangeContactPersonResponse changeContactPerson(ChangeContactPerson parameters) throws Exception_Exception {
		return call("changeContactPerson", parameters, () -> _changeContactPerson(parameters));
	}

	@Override
	public DeleteContactPersonResponse deleteContactPerson(DeleteContactPerson parameters) throws Exception_Exception {
		return call("deleteContactPerson", parameters, () -> _deleteContactPerson(parameters));
	}

	@Override
	public GetSalesVehicleDetailResponse getSalesVehicleDetail(GetSalesVehicleDetail parameters) throws Exception_Exception {
		return call("getSalesVehicleDetail", parameters, () -> _getSalesVehicleDetail(parameters));
	}

	@Override
	public SearchSalesVehiclesResponse searchSalesVehicles(SearchSalesVehicles parameters) throws Exception_Exception {
		return call("searchSalesVehicles", parameters, () -> _searchSalesVehicles(parameters));
	}
}
