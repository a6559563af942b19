/*
 * Creates empty instances of the JAXB types of the repairorder service and declares the
 * DisplayOrder element that Description, OPCode and Part hold as a JAXBElement. JAXB finds this
 * class through its @XmlRegistry annotation, and the @XmlSeeAlso on RepairOrderSoap pulls it into
 * the JAXB context of the port. The no-argument factory methods only call constructors, so callers
 * build request trees from them and then fill each object through its setters. The three
 * DisplayOrder factories share one QName, so the element's name and namespace are fixed in one
 * place, while the scope class tells JAXB which parent type each declaration belongs to.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory of the JAXB types of the repairorder service.
 */
@XmlRegistry
public class ObjectFactory {

	private static final QName DISPLAY_ORDER = new QName("urn:hyundai:workshopautomation:repairorder", "DisplayOrder");

	/**
	 * The create methods below only call the no-argument constructor and fill in nothing, so every
	 * field of the returned object starts at its Java default.
	 */
	public TransactionHeader createTransactionHeader() {
		
		return new TransactionHeader();
	}

	public MessageHeader createMessageHeader() {
		
		return new MessageHeader();
	}

	public ArrayOfMessageHeader createArrayOfMessageHeader() {
		
		return new ArrayOfMessageHeader();
	}

	public RepairOrderGetRequest createRepairOrderGetRequest() {
		
		return new RepairOrderGetRequest();
	}

	public RepairOrderGet createRepairOrderGet() {
		
		return new RepairOrderGet();
	}

	public RepairOrderGetResponse createRepairOrderGetResponse() {
		
		return new RepairOrderGetResponse();
	}

	public RepairOrderCreateChangeRequest createRepairOrderCreateChangeRequest() {
		
		return new RepairOrderCreateChangeRequest();
	}

	public RepairOrderCreateChangeResponse createRepairOrderCreateChangeResponse() {
		
		return new RepairOrderCreateChangeResponse();
	}

	public RepairOrderDocument createRepairOrderDocument() {
		
		return new RepairOrderDocument();
	}

	public RepairOrder createRepairOrder() {
		
		return new RepairOrder();
	}

	public Customer createCustomer() {
		
		return new Customer();
	}

	public Contact createContact() {
		
		return new Contact();
	}

	public Address createAddress() {
		
		return new Address();
	}

	public AdditionalField createAdditionalField() {
		
		return new AdditionalField();
	}

	public Vehicle createVehicle() {
		
		return new Vehicle();
	}

	public RequestItem createRequestItem() {
		
		return new RequestItem();
	}

	public Description createDescription() {
		
		return new Description();
	}

	public ServicePackage createServicePackage() {
		
		return new ServicePackage();
	}

	public OPCode createOPCode() {
		
		return new OPCode();
	}

	public Part createPart() {
		
		return new Part();
	}

	public ArrayOfRepairOrderDocument createArrayOfRepairOrderDocument() {
		
		return new ArrayOfRepairOrderDocument();
	}

	public ArrayOfRepairOrder createArrayOfRepairOrder() {
		
		return new ArrayOfRepairOrder();
	}

	public ArrayOfCustomer createArrayOfCustomer() {
		
		return new ArrayOfCustomer();
	}

	public ArrayOfContact createArrayOfContact() {
		
		return new ArrayOfContact();
	}

	public ArrayOfAddress createArrayOfAddress() {
		
		return new ArrayOfAddress();
	}

	public ArrayOfAdditionalField createArrayOfAdditionalField() {
		
		return new ArrayOfAdditionalField();
	}

	public ArrayOfRequestItem createArrayOfRequestItem() {
		
		return new ArrayOfRequestItem();
	}

	public ArrayOfDescription createArrayOfDescription() {
		
		return new ArrayOfDescription();
	}

	public ArrayOfServicePackage createArrayOfServicePackage() {
		
		return new ArrayOfServicePackage();
	}

	public ArrayOfOPCode createArrayOfOPCode() {
		
		return new ArrayOfOPCode();
	}

	public ArrayOfPart createArrayOfPart() {
		
		return new ArrayOfPart();
	}

	/**
	 * Scoped to Description, so this declaration applies only inside that type. The next two
	 * repeat it for OPCode and Part with the same element name, and JAXB tells them apart by scope
	 * alone.
	 */
	@XmlElementDecl(namespace = "urn:hyundai:workshopautomation:repairorder", name = "DisplayOrder", scope = Description.class)
	public JAXBElement<Integer> createDescriptionDisplayOrder(Integer value) {
		
		// Wraps the value with its element name, declared type and scope class. The wrapper, not a
		// bare Integer, is what a displayOrder field such as Part's holds, so callers build it
		// here.
		return new JAXBElement<>(DISPLAY_ORDER, Integer.class, Description.class, value);
	}

	@XmlElementDecl(namespace = "urn:hyundai:workshopautomation:repairorder", name = "DisplayOrder", scope = OPCode.class)
	public JAXBElement<Integer> createOPCodeDisplayOrder(Integer value) {
		
		// Same element and value type as above, bound to the OPCode scope.
		return new JAXBElement<>(DISPLAY_ORDER, Integer.class, OPCode.class, value);
	}

	@XmlElementDecl(namespace = "urn:hyundai:workshopautomation:repairorder", name = "DisplayOrder", scope = Part.class)
	public JAXBElement<Integer> createPartDisplayOrder(Integer value) {
		
		// Produces the wrapper that Part.setDisplayOrder takes. The scope Part.class must match
		// the type whose field refers to DisplayOrder.
		return new JAXBElement<>(DISPLAY_ORDER, Integer.class, Part.class, value);
	}
}
