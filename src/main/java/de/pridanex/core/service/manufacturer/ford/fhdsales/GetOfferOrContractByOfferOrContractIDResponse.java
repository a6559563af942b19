/*
 * JAXB root element in the tempuri.org namespace that bundles the offer, customer, vehicle,
 * finance plans, DMS enhancement and contract parts of an FHDSales answer, so they marshal as one
 * document in that fixed order. With field access the private fields are bound directly, so the
 * class needs no getters, and the constructor with arguments only stores the parts it is given.
 */
package de.pridanex.core.service.manufacturer.ford.fhdsales;

import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.ArrayOfFinancePlan;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.Customer;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.Vehicle;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.common.DMSEnhancement;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.ContractResponse;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.OfferResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The parts of an offer or contract answer, marshalled together as the XML handed to the caller.
 */
@XmlRootElement(name = "GetOfferOrContractByOfferOrContractIDResponse", namespace = "http://tempuri.org/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"offer", "customer", "vehicle", "financePlans", "dmsEnhancement", "contract"})
public class GetOfferOrContractByOfferOrContractIDResponse {

	// Each unannotated field is still bound, as an element named after the field. A null part
	// leaves its element out, so a caller can pass null for whichever of offer or contract it
	// lacks.
	private OfferResponse offer;
	private Customer customer;
	private Vehicle vehicle;
	private ArrayOfFinancePlan financePlans;
	private DMSEnhancement dmsEnhancement;
	private ContractResponse contract;

	// JAXB needs this no-argument constructor to create the object when unmarshalling.
	public GetOfferOrContractByOfferOrContractIDResponse() {
	}

	public GetOfferOrContractByOfferOrContractIDResponse(OfferResponse offer, Customer customer, Vehicle vehicle, ArrayOfFinancePlan financePlans, DMSEnhancement dmsEnhancement, ContractResponse contract) {
		this.offer = offer;
		this.customer = customer;
		this.vehicle = vehicle;
		this.financePlans = financePlans;
		this.dmsEnhancement = dmsEnhancement;
		this.contract = contract;
	}
}
