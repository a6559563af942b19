/*
 * Declares the customer-service operations that a client calls through the port proxy: list the
 * offers or contracts of a customer at a dealer, fetch one offer or contract in full, insert a
 * customer worksheet, and mark an offer sold. Every operation uses wrapped document style, so the
 * parameters become children of a wrapper element named after the operation, and the result
 * becomes a child of its Response wrapper. The two detail lookups take an Offer or a Contract and
 * deliver sixteen values through Holder out parameters instead of a return value. XmlSeeAlso adds
 * the three ObjectFactory registries to the JAXB context that the runtime builds from these
 * signatures.
 */
package _generated.service.manufacturer.ford.fhdsales.org.tempuri;

import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.ArrayOfFinancePlan;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.Customer;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.Vehicle;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.common.DMSEnhancement;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.ArrayOfContract;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.ArrayOfOffer;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.ContractResponse;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.OfferResponse;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.WorksheetData;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.model.HeaderType;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

import org.apache.cxf.annotations.Policy;

/**
 * Port of the FHDSales customer service. Every message is signed with the dealer's key and
 * encrypted for the FHD certificate (policy ServiceCustomerPolicy.xml).
 */
@WebService(targetNamespace = "http://tempuri.org/", name = "IServiceCustomer")
@XmlSeeAlso({ObjectFactory.class, _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.ObjectFactory.class, _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.model.ObjectFactory.class})
@Policy(uri = "classpath:/res/service/manufacturer/ford/fhdsales/ServiceCustomerPolicy.xml", placement = Policy.Placement.BINDING)
public interface IServiceCustomer {

	// Sends the customer number and dealer number as plain strings and returns the ArrayOfOffer
	// read from GetOffersByCustomerIDResult. When that element is present, its list getter never
	// returns null, even with zero offers. The action value is sent as the SOAPAction of the SOAP
	// 1.1 request.
	@WebMethod(operationName = "GetOffersByCustomerID", action = "http://tempuri.org/IServiceCustomer/GetOffersByCustomerID")
	@WebResult(name = "GetOffersByCustomerIDResult", targetNamespace = "http://tempuri.org/")
	@RequestWrapper(localName = "GetOffersByCustomerID", targetNamespace = "http://tempuri.org/")
	@ResponseWrapper(localName = "GetOffersByCustomerIDResponse", targetNamespace = "http://tempuri.org/")
	public ArrayOfOffer getOffersByCustomerID(
			@WebParam(name = "customerNumber", targetNamespace = "http://tempuri.org/") String customerNumber,
			@WebParam(name = "dealerNumber", targetNamespace = "http://tempuri.org/") String dealerNumber);

	// Only the offer argument is sent. Each Holder is an OUT parameter, so its value on entry is
	// not transmitted, and the call fills it from the child of GetOfferByOfferIDResponse that has
	// the same WebParam name. Callers therefore pass a Holder for each of the sixteen parts and
	// read its value afterwards. The method is void because with several out parts there is no
	// single result. The Offer's DealerNumber has to be built with
	// ObjectFactory.createOfferDealerNumber to bind.
	@WebMethod(operationName = "GetOfferByOfferID", action = "http://tempuri.org/IServiceCustomer/GetOfferByOfferID")
	@RequestWrapper(localName = "GetOfferByOfferID", targetNamespace = "http://tempuri.org/")
	@ResponseWrapper(localName = "GetOfferByOfferIDResponse", targetNamespace = "http://tempuri.org/")
	public void getOfferByOfferID(
			@WebParam(name = "offer", targetNamespace = "http://tempuri.org/") Offer offer,
			@WebParam(name = "offerField", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<OfferResponse> offerField,
			@WebParam(name = "customerField", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<Customer> customerField,
			@WebParam(name = "vehicleField", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<Vehicle> vehicleField,
			@WebParam(name = "financePlansField", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<ArrayOfFinancePlan> financePlansField,
			@WebParam(name = "dmsEnhancementField", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<DMSEnhancement> dmsEnhancementField,
			@WebParam(name = "contractField", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<ContractResponse> contractField,
			@WebParam(name = "additionalField1", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField1,
			@WebParam(name = "additionalField2", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField2,
			@WebParam(name = "additionalField3", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField3,
			@WebParam(name = "additionalField4", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField4,
			@WebParam(name = "additionalField5", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField5,
			@WebParam(name = "additionalField6", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField6,
			@WebParam(name = "additionalField7", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField7,
			@WebParam(name = "additionalField8", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField8,
			@WebParam(name = "additionalField9", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField9,
			@WebParam(name = "additionalField10", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField10);

	// Contract counterpart of getOffersByCustomerID, with the same two string inputs. The result
	// is ArrayOfContract, whose ContractResponse entries carry the contract and offer IDs that
	// getContractByContractID and offerSold take as input.
	@WebMethod(operationName = "GetContractsByCustomerID", action = "http://tempuri.org/IServiceCustomer/GetContractsByCustomerID")
	@WebResult(name = "GetContractsByCustomerIDResult", targetNamespace = "http://tempuri.org/")
	@RequestWrapper(localName = "GetContractsByCustomerID", targetNamespace = "http://tempuri.org/")
	@ResponseWrapper(localName = "GetContractsByCustomerIDResponse", targetNamespace = "http://tempuri.org/")
	public ArrayOfContract getContractsByCustomerID(
			@WebParam(name = "customerNumber", targetNamespace = "http://tempuri.org/") String customerNumber,
			@WebParam(name = "dealerNumber", targetNamespace = "http://tempuri.org/") String dealerNumber);

	// Has the same sixteen out parts as getOfferByOfferID, but the request is a Contract and the
	// values come from GetContractByContractIDResponse. The WebParam names must match that
	// wrapper's child elements, since each value reaches its holder by that name. Only ContractID
	// is always sent; a null DealerNumber JAXBElement leaves that element out.
	@WebMethod(operationName = "GetContractByContractID", action = "http://tempuri.org/IServiceCustomer/GetContractByContractID")
	@RequestWrapper(localName = "GetContractByContractID", targetNamespace = "http://tempuri.org/")
	@ResponseWrapper(localName = "GetContractByContractIDResponse", targetNamespace = "http://tempuri.org/")
	public void getContractByContractID(
			@WebParam(name = "contract", targetNamespace = "http://tempuri.org/") Contract contract,
			@WebParam(name = "offerField", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<OfferResponse> offerField,
			@WebParam(name = "customerField", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<Customer> customerField,
			@WebParam(name = "vehicleField", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<Vehicle> vehicleField,
			@WebParam(name = "financePlansField", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<ArrayOfFinancePlan> financePlansField,
			@WebParam(name = "dmsEnhancementField", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<DMSEnhancement> dmsEnhancementField,
			@WebParam(name = "contractField", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<ContractResponse> contractField,
			@WebParam(name = "additionalField1", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField1,
			@WebParam(name = "additionalField2", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField2,
			@WebParam(name = "additionalField3", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField3,
			@WebParam(name = "additionalField4", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField4,
			@WebParam(name = "additionalField5", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField5,
			@WebParam(name = "additionalField6", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField6,
			@WebParam(name = "additionalField7", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField7,
			@WebParam(name = "additionalField8", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField8,
			@WebParam(name = "additionalField9", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField9,
			@WebParam(name = "additionalField10", targetNamespace = "http://tempuri.org/", mode = WebParam.Mode.OUT) Holder<String> additionalField10);

	// Sends the worksheet in the body and, because header = true, the HeaderType as a SOAP header
	// element, so the dealer code travels outside the wrapped body. On success the Success result
	// carries a customer ID and a message. A SOAP fault whose detail is a ValidationErrorFault is
	// thrown as the declared checked exception, with the detail available from getFaultInfo; other
	// faults reach the caller as runtime exceptions of the JAX-WS runtime.
	@WebMethod(operationName = "InsertCustomer", action = "http://tempuri.org/IServiceCustomer/InsertCustomer")
	@WebResult(name = "InsertCustomerResult", targetNamespace = "http://tempuri.org/")
	@RequestWrapper(localName = "InsertCustomer", targetNamespace = "http://tempuri.org/")
	@ResponseWrapper(localName = "InsertCustomerResponse", targetNamespace = "http://tempuri.org/")
	public Success insertCustomer(
			@WebParam(name = "worksheetData", targetNamespace = "http://tempuri.org/") WorksheetData worksheetData,
			@WebParam(name = "Header", targetNamespace = "http://tempuri.org/", header = true) HeaderType header) throws IServiceCustomerInsertCustomerValidationErrorFaultFaultMessage;

	// Marks an offer as sold and returns the Integer from OfferSoldResult. Of the seventeen
	// parameters, the int and boolean ones are primitives, so none of them can be left out: each
	// call sends a number or a flag for every one. The amounts, such as valueHauspreis or
	// valueTransferFee, are whole ints, so a value like 1234.56 cannot be passed as it is and must
	// be rounded by the caller first. customerId is an int here, while the lookups take string
	// customer numbers.
	@WebMethod(operationName = "OfferSold", action = "http://tempuri.org/IServiceCustomer/OfferSold")
	@WebResult(name = "OfferSoldResult", targetNamespace = "http://tempuri.org/")
	@RequestWrapper(localName = "OfferSold", targetNamespace = "http://tempuri.org/")
	@ResponseWrapper(localName = "OfferSoldResponse", targetNamespace = "http://tempuri.org/")
	public Integer offerSold(
			@WebParam(name = "dealerNumber", targetNamespace = "http://tempuri.org/") String dealerNumber,
			@WebParam(name = "offerID", targetNamespace = "http://tempuri.org/") int offerID,
			@WebParam(name = "cdsUserId", targetNamespace = "http://tempuri.org/") String cdsUserId,
			@WebParam(name = "customerId", targetNamespace = "http://tempuri.org/") int customerId,
			@WebParam(name = "soldDate", targetNamespace = "http://tempuri.org/") String soldDate,
			@WebParam(name = "valueHauspreis", targetNamespace = "http://tempuri.org/") int valueHauspreis,
			@WebParam(name = "valueDiscBase", targetNamespace = "http://tempuri.org/") int valueDiscBase,
			@WebParam(name = "valueDiscOpt", targetNamespace = "http://tempuri.org/") int valueDiscOpt,
			@WebParam(name = "valueTransport", targetNamespace = "http://tempuri.org/") int valueTransport,
			@WebParam(name = "valueRegistration", targetNamespace = "http://tempuri.org/") int valueRegistration,
			@WebParam(name = "valueConfigIsNettoFlag", targetNamespace = "http://tempuri.org/") boolean valueConfigIsNettoFlag,
			@WebParam(name = "valueUpfrontPaym", targetNamespace = "http://tempuri.org/") int valueUpfrontPaym,
			@WebParam(name = "valueUpfrontPaymIsNetto", targetNamespace = "http://tempuri.org/") boolean valueUpfrontPaymIsNetto,
			@WebParam(name = "valueGWTreadeIn", targetNamespace = "http://tempuri.org/") int valueGWTreadeIn,
			@WebParam(name = "valueGWTreadInIsNetto", targetNamespace = "http://tempuri.org/") boolean valueGWTreadInIsNetto,
			@WebParam(name = "valueTransferFee", targetNamespace = "http://tempuri.org/") int valueTransferFee,
			@WebParam(name = "valueTransferFeeIsNetto", targetNamespace = "http://tempuri.org/") boolean valueTransferFeeIsNetto);
}
