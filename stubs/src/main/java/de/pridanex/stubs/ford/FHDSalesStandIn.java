/*
 * Answers the generated service interface from a JSON resource that the constructor reads once, so
 * offers sold and customers inserted exist only in memory for the life of the instance. offerSold
 * changes the loaded JSON directly: it marks the offer sold, sets its total price to Hauspreis
 * minus both discounts plus transport, registration and transfer fee (for example 30000 - 2000 -
 * 500 + 800 + 200 + 100 = 28600), and appends a contract numbered one above the dealer's highest.
 * Unknown dealers, offers or contracts raise IllegalArgumentException. Only insertCustomer raises
 * the generated validation fault. In offer and contract answers, a worksheet stored by
 * insertCustomer takes precedence over the resource's customer name. Finance plans come back
 * empty, and the DMS-enhancement and additional holders are left unset. start must be called
 * before stop, because stop closes the server that start creates.
 */
package de.pridanex.stubs.ford;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;
import javax.xml.ws.Holder;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.ArrayOfFinancePlan;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.ArrayOfVehicleOption;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.Customer;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.Vehicle;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.VehicleOption;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.common.DMSEnhancement;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.ArrayOfContract;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.ArrayOfOffer;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.ContractResponse;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.OfferResponse;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.ValidationErrorFault;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.WorksheetData;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.model.HeaderType;
import _generated.service.manufacturer.ford.fhdsales.org.tempuri.Contract;
import _generated.service.manufacturer.ford.fhdsales.org.tempuri.IServiceCustomer;
import _generated.service.manufacturer.ford.fhdsales.org.tempuri.IServiceCustomerInsertCustomerValidationErrorFaultFaultMessage;
import _generated.service.manufacturer.ford.fhdsales.org.tempuri.Offer;
import _generated.service.manufacturer.ford.fhdsales.org.tempuri.Success;

/**
 * Stand-in for Ford's FHDSales customer service (ServiceCustomer). Its data: the dealers of
 * stubs/ford/fhdsales-data.json with their customers, offers (vehicle and options) and contracts.
 * insertCustomer checks the worksheet and stores the customer; offerSold makes a contract of an
 * offer. Start it with start(); it signs and encrypts with stubs/ford/fhdsales.p12 (the certificate
 * of res/service/manufacturer/ford/fhdsales/fhdsales.dealerconnection.com.p7b).
 */
@WebService(endpointInterface = "_generated.service.manufacturer.ford.fhdsales.org.tempuri.IServiceCustomer", serviceName = "ServiceCustomer", portName = "CustomBinding_IServiceCustomer", targetNamespace = "http://tempuri.org/")
public class FHDSalesStandIn implements IServiceCustomer {

	private final JSONObject dealers;
	private final Map<String, WorksheetData> insertedCustomers = new ConcurrentHashMap<>();

	private SoapStandInServer server;
	private String address;

	public FHDSalesStandIn() throws Exception {
		try (InputStream in = FHDSalesStandIn.class.getResourceAsStream("/stubs/ford/fhdsales-data.json")) {
			dealers = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8)).getJSONObject("dealers");
		}
	}

	/** Serves the service on loopback; returns its address */
	public String start() throws Exception {
		server = new SoapStandInServer();
		address = server.publish("/ServiceCustomer.svc", this, "/stubs/ford/fhdsales.p12", "fhd");
		return address;
	}

	public void stop() throws Exception {
		server.close();
	}

	/** Customers that insertCustomer stored, by customer number */
	public Map<String, WorksheetData> getInsertedCustomers() {
		return insertedCustomers;
	}

	private JSONObject dealer(String dealerNumber) {
		JSONObject dealer = dealers.optJSONObject(dealerNumber == null ? "" : dealerNumber);
		if (dealer == null) {
			throw new IllegalArgumentException("Unbekannte Händlernummer " + dealerNumber);
		}
		return dealer;
	}

	private static JSONObject find(JSONArray entries, String key, int id) {
		for (int i = 0; i < entries.length(); i++) {
			if (entries.getJSONObject(i).getInt(key) == id) {
				return entries.getJSONObject(i);
			}
		}
		return null;
	}

	private static OfferResponse offer(JSONObject o) {
		OfferResponse offer = new OfferResponse();
		offer.setOfferID(o.getInt("offerID"));
		offer.setCustomerID(o.getString("customerID"));
		offer.setOfferDate(o.getString("offerDate"));
		offer.setTotalPrice(new BigDecimal(o.getString("totalPrice")));
		offer.setSold(o.optBoolean("sold"));
		return offer;
	}

	private static ContractResponse contract(JSONObject c) {
		ContractResponse contract = new ContractResponse();
		contract.setContractID(c.getInt("contractID"));
		contract.setOfferID(c.getInt("offerID"));
		contract.setCustomerID(c.getString("customerID"));
		contract.setSoldDate(c.getString("soldDate"));
		return contract;
	}

	@Override
	public ArrayOfOffer getOffersByCustomerID(String customerNumber, String dealerNumber) {
		JSONArray offers = dealer(dealerNumber).getJSONArray("offers");
		ArrayOfOffer result = new ArrayOfOffer();
		for (int i = 0; i < offers.length(); i++) {
			if (offers.getJSONObject(i).getString("customerID").equals(customerNumber)) {
				result.getOfferResponse().add(offer(offers.getJSONObject(i)));
			}
		}
		return result;
	}

	@Override
	public ArrayOfContract getContractsByCustomerID(String customerNumber, String dealerNumber) {
		JSONArray contracts = dealer(dealerNumber).getJSONArray("contracts");
		ArrayOfContract result = new ArrayOfContract();
		for (int i = 0; i < contracts.length(); i++) {
			if (contracts.getJSONObject(i).getString("customerID").equals(customerNumber)) {
				result.getContractResponse().add(contract(contracts.getJSONObject(i)));
			}
		}
		return result;
	}

	@Override
	public synchronized void getOfferByOfferID(Offer request, Holder<OfferResponse> offerField, Holder<Customer> customerField, Holder<Vehicle> vehicleField, Holder<ArrayOfFinancePlan> financePlansField, Holder<DMSEnhancement> dmsEnhancementField, Holder<ContractResponse> contractField, Holder<String> additionalField1, Holder<String> additionalField2, Holder<String> additionalField3, Holder<String> additionalField4, Holder<String> additionalField5, Holder<String> additionalField6, Holder<String> additionalField7, Holder<String> additionalField8, Holder<String> additionalField9, Holder<String> additionalField10) {
		JSONObject dealer = dealer(request.getDealerNumber() == null ? null : request.getDealerNumber().getValue());
		JSONObject o = find(dealer.getJSONArray("offers"), "offerID", request.getOfferID());
		if (o == null) {
			throw new IllegalArgumentException("Angebot " + request.getOfferID() + " nicht gefunden");
		}
		JSONObject c = find(dealer.getJSONArray("contracts"), "offerID", o.getInt("offerID"));
		answer(dealer, o, c, offerField, customerField, vehicleField, financePlansField, contractField);
	}

	@Override
	public synchronized void getContractByContractID(Contract request, Holder<OfferResponse> offerField, Holder<Customer> customerField, Holder<Vehicle> vehicleField, Holder<ArrayOfFinancePlan> financePlansField, Holder<DMSEnhancement> dmsEnhancementField, Holder<ContractResponse> contractField, Holder<String> additionalField1, Holder<String> additionalField2, Holder<String> additionalField3, Holder<String> additionalField4, Holder<String> additionalField5, Holder<String> additionalField6, Holder<String> additionalField7, Holder<String> additionalField8, Holder<String> additionalField9, Holder<String> additionalField10) {
		JSONObject dealer = dealer(request.getDealerNumber() == null ? null : request.getDealerNumber().getValue());
		JSONObject c = find(dealer.getJSONArray("contracts"), "contractID", request.getContractID());
		if (c == null) {
			throw new IllegalArgumentException("Vertrag " + request.getContractID() + " nicht gefunden");
		}
		answer(dealer, find(dealer.getJSONArray("offers"), "offerID", c.getInt("offerID")), c, offerField, customerField, vehicleField, financePlansField, contractField);
	}

	private void answer(JSONObject dealer, JSONObject o, JSONObject c, Holder<OfferResponse> offerField, Holder<Customer> customerField, Holder<Vehicle> vehicleField, Holder<ArrayOfFinancePlan> financePlansField, Holder<ContractResponse> contractField) {
		offerField.value = offer(o);
		JSONObject customerData = dealer.getJSONObject("customers").optJSONObject(o.getString("customerID"));
		Customer customer = new Customer();
		customer.setCustomerIDField(o.getString("customerID"));
		WorksheetData inserted = insertedCustomers.get(o.getString("customerID"));
		customer.setLastNameField(inserted != null ? inserted.getLastName() : customerData == null ? null : customerData.getString("lastName"));
		customer.setFirstNameField(inserted != null ? inserted.getFirstName() : customerData == null ? null : customerData.optString("firstName", null));
		customerField.value = customer;
		Vehicle vehicle = new Vehicle();
		vehicle.setModelField(o.getString("model"));
		vehicle.setVehicleOptionsField(new ArrayOfVehicleOption());
		JSONArray options = o.getJSONArray("options");
		for (int i = 0; i < options.length(); i++) {
			VehicleOption option = new VehicleOption();
			option.setCodeField(options.getJSONObject(i).getString("code"));
			option.setLongDescriptionField(options.getJSONObject(i).getString("description"));
			vehicle.getVehicleOptionsField().getVehicleOption().add(option);
		}
		vehicleField.value = vehicle;
		financePlansField.value = new ArrayOfFinancePlan();
		contractField.value = c == null ? null : contract(c);
	}

	@Override
	public Success insertCustomer(WorksheetData worksheetData, HeaderType header) throws IServiceCustomerInsertCustomerValidationErrorFaultFaultMessage {
		String problem = null;
		if (header == null || !dealers.has(String.valueOf(header.getFfeDealerCode()))) {
			problem = "Unbekannte Händlernummer " + (header == null ? null : header.getFfeDealerCode());
		}
		else if (worksheetData.getCustomerNumber() == null || worksheetData.getCustomerNumber().isBlank()) {
			problem = "CustomerNumber fehlt";
		}
		else if (worksheetData.getLastName() == null || worksheetData.getLastName().isBlank()) {
			problem = "LastName fehlt";
		}
		else if (worksheetData.getZipCode() != null && !worksheetData.getZipCode().matches("\\d{5}")) {
			problem = "ZipCode '" + worksheetData.getZipCode() + "' ist keine Postleitzahl";
		}
		if (problem != null) {
			ValidationErrorFault fault = new ValidationErrorFault();
			fault.setMessage(problem);
			throw new IServiceCustomerInsertCustomerValidationErrorFaultFaultMessage(problem, fault);
		}
		boolean known = insertedCustomers.put(worksheetData.getCustomerNumber(), worksheetData) != null
				|| dealer(header.getFfeDealerCode()).getJSONObject("customers").has(worksheetData.getCustomerNumber());
		Success success = new Success();
		success.setCustomerID(worksheetData.getCustomerNumber());
		success.setMessage(known ? "Kunde aktualisiert" : "Kunde angelegt");
		return success;
	}

	@Override
	public synchronized Integer offerSold(String dealerNumber, int offerID, String cdsUserId, int customerId, String soldDate, int valueHauspreis, int valueDiscBase, int valueDiscOpt, int valueTransport, int valueRegistration, boolean valueConfigIsNettoFlag, int valueUpfrontPaym, boolean valueUpfrontPaymIsNetto, int valueGWTreadeIn, boolean valueGWTreadInIsNetto, int valueTransferFee, boolean valueTransferFeeIsNetto) {
		JSONObject dealer = dealer(dealerNumber);
		JSONObject o = find(dealer.getJSONArray("offers"), "offerID", offerID);
		if (o == null || !o.getString("customerID").equals(String.valueOf(customerId))) {
			throw new IllegalArgumentException("Angebot " + offerID + " des Kunden " + customerId + " nicht gefunden");
		}
		if (o.optBoolean("sold")) {
			throw new IllegalStateException("Angebot " + offerID + " ist bereits verkauft");
		}
		JSONArray contracts = dealer.getJSONArray("contracts");
		int contractID = 0;
		for (int i = 0; i < contracts.length(); i++) {
			contractID = Math.max(contractID, contracts.getJSONObject(i).getInt("contractID"));
		}
		contractID++;
		o.put("sold", true);
		o.put("totalPrice", String.valueOf(valueHauspreis - valueDiscBase - valueDiscOpt + valueTransport + valueRegistration + valueTransferFee));
		contracts.put(new JSONObject().put("contractID", contractID).put("offerID", offerID).put("customerID", o.getString("customerID")).put("soldDate", soldDate));
		return contractID;
	}
}
