/*
 * Wraps the ContractResponse elements that the contract lookup by customer returns into one list.
 */
package _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfContract", propOrder = {"contractResponse"})
public class ArrayOfContract {

	@XmlElement(name = "ContractResponse")
	protected List<ContractResponse> contractResponse;

	public List<ContractResponse> getContractResponse() {
		// Because the list is created lazily, the getter never returns null: zero contracts give
		// an empty list. The live list is returned, so callers can add entries to it.
		if (contractResponse == null) {
			contractResponse = new ArrayList<>();
		}
		return contractResponse;
	}
}
