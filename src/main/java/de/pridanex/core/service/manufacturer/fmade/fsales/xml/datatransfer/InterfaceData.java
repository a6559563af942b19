/*
 * Serves as the root element that wraps every record sent to or received from the service. It has
 * two attributes plus five lists of records and one optional search block, written in propOrder
 * sequence. The lists have no setters: each getter creates its list on first use, and callers add
 * records in place. An empty list writes nothing, so one document can carry any mix of customers,
 * contact persons, vehicles, invoices and sales vehicles. SearchSalesVehicle holds the filter
 * criteria, using FromToType and FromToDateType for ranges.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The data exchanged with FSALES: what is sent or asked for, as one XML document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InterfaceData", propOrder = {"customer", "contactPerson", "customerVehicle", "invoice", "salesVehicle", "searchSalesVehicle"})
@XmlRootElement(name = "interfaceData")
public class InterfaceData {

	// An attribute of the root element; a null value leaves the attribute out.
	@XmlAttribute(name = "dataProvider")
	protected String dataProvider;
	// Primitive, so the attribute is always written, as 0 when unset.
	@XmlAttribute(name = "interfaceVersion")
	protected int interfaceVersion;
	@XmlElement(name = "customer")
	protected List<CustomerType> customer;
	@XmlElement(name = "contactPerson")
	protected List<ContactPersonType> contactPerson;
	@XmlElement(name = "customerVehicle")
	protected List<CustomerVehicleType> customerVehicle;
	@XmlElement(name = "invoice")
	protected List<InvoiceType> invoice;
	@XmlElement(name = "salesVehicle")
	protected List<SalesVehicleType> salesVehicle;
	// Single optional element, unlike the record lists above. A null value omits it.
	@XmlElement(name = "searchSalesVehicle")
	protected SearchSalesVehicle searchSalesVehicle;

	// Only setters exist for the two attributes, so they are filled before marshalling and not
	// read back through this class.
	public void setDataProvider(String value) {
		this.dataProvider = value;
	}

	public void setInterfaceVersion(int value) {
		this.interfaceVersion = value;
	}

	// Created on first call and never null afterwards. Customers are added to the returned list,
	// because there is no setter.
	public List<CustomerType> getCustomer() {
		if (customer == null) {
			customer = new ArrayList<>();
		}
		return customer;
	}

	// Same lazy pattern: the list is created on first use and filled in place by callers.
	public List<ContactPersonType> getContactPerson() {
		if (contactPerson == null) {
			contactPerson = new ArrayList<>();
		}
		return contactPerson;
	}

	// Created lazily, like the other lists, so the result is never null.
	public List<CustomerVehicleType> getCustomerVehicle() {
		if (customerVehicle == null) {
			customerVehicle = new ArrayList<>();
		}
		return customerVehicle;
	}

	// Created lazily, like the other lists, so the result is never null.
	public List<InvoiceType> getInvoice() {
		if (invoice == null) {
			invoice = new ArrayList<>();
		}
		return invoice;
	}

	// Created lazily, like the other lists, so the result is never null.
	public List<SalesVehicleType> getSalesVehicle() {
		if (salesVehicle == null) {
			salesVehicle = new ArrayList<>();
		}
		return salesVehicle;
	}

	public SearchSalesVehicle getSearchSalesVehicle() {
		return searchSalesVehicle;
	}

	public void setSearchSalesVehicle(SearchSalesVehicle value) {
		this.searchSalesVehicle = value;
	}

	// Holds the search criteria, each optional and written in propOrder sequence. Brand may
	// repeat, and price, ps and milage are numeric ranges. Several criteria have only getters in
	// this class, so from Java they can be read after unmarshalling but not set.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"location", "matchcode", "brand", "salesVehicleKey", "vehicleTypes", "model", "price", "ps", "milage", "color", "firstRegistration", "namePrevOwner", "vin", "vinShort", "licensePlate", "stockState"})
	public static class SearchSalesVehicle {

		@XmlElement(name = "location")
		protected String location;
		@XmlElement(name = "matchcode")
		protected String matchcode;
		// Repeating brand element, filled through the lazily created list from getBrand().
		@XmlElement(name = "brand")
		protected List<String> brand;
		@XmlElement(name = "salesVehicleKey")
		protected String salesVehicleKey;
		@XmlElement(name = "vehicleTypes")
		protected VehicleTypes vehicleTypes;
		@XmlElement(name = "model")
		protected String model;
		// A FromToType range, whose bounds are always written once the range object itself is set.
		@XmlElement(name = "price")
		protected FromToType price;
		@XmlElement(name = "ps")
		protected FromToType ps;
		@XmlElement(name = "milage")
		protected FromToType milage;
		@XmlElement(name = "color")
		protected String color;
		// A date range; each bound inside it is omitted when null.
		@XmlElement(name = "firstRegistration")
		protected FromToDateType firstRegistration;
		@XmlElement(name = "namePrevOwner")
		protected String namePrevOwner;
		@XmlElement(name = "vin")
		protected String vin;
		@XmlElement(name = "vinShort")
		protected String vinShort;
		@XmlElement(name = "licensePlate")
		protected String licensePlate;
		@XmlElement(name = "stockState")
		protected StockStateType stockState;

		public String getLocation() {
			return location;
		}

		public String getMatchcode() {
			return matchcode;
		}

		public void setMatchcode(String value) {
			this.matchcode = value;
		}

		// The list is created on first call, so the result is never null. Each added string
		// becomes its own brand element.
		public List<String> getBrand() {
			if (brand == null) {
				brand = new ArrayList<>();
			}
			return brand;
		}

		public String getSalesVehicleKey() {
			return salesVehicleKey;
		}

		public VehicleTypes getVehicleTypes() {
			return vehicleTypes;
		}

		public void setVehicleTypes(VehicleTypes value) {
			this.vehicleTypes = value;
		}

		public String getModel() {
			return model;
		}

		public FromToType getPrice() {
			return price;
		}

		public void setPrice(FromToType value) {
			this.price = value;
		}

		public FromToType getPs() {
			return ps;
		}

		public FromToType getMilage() {
			return milage;
		}

		public String getColor() {
			return color;
		}

		public FromToDateType getFirstRegistration() {
			return firstRegistration;
		}

		public void setFirstRegistration(FromToDateType value) {
			this.firstRegistration = value;
		}

		public String getNamePrevOwner() {
			return namePrevOwner;
		}

		public String getVin() {
			return vin;
		}

		public String getVinShort() {
			return vinShort;
		}

		public String getLicensePlate() {
			return licensePlate;
		}

		public StockStateType getStockState() {
			return stockState;
		}

		// Wrapper element that holds a repeating vehicleType child.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {"vehicleType"})
		public static class VehicleTypes {

			@XmlElement(name = "vehicleType")
			protected List<VehicleTypeType> vehicleType;

			// Created lazily and filled in place by callers, since there is no setter.
			public List<VehicleTypeType> getVehicleType() {
				if (vehicleType == null) {
					vehicleType = new ArrayList<>();
				}
				return vehicleType;
			}
		}
	}
}
