package de.kfz3000plus.shared.dto;

/**
 * Stand-in for the shared library's customer registration record (kfz3000plus shared), which no
 * registry serves: the DMS customer number, key and name.
 */
public class CustomerRegistrationDto {

	private Integer kdnr;
	private String customerKey;
	private String customerName;

	public Integer getKdnr() {
		return kdnr;
	}

	public void setKdnr(Integer kdnr) {
		this.kdnr = kdnr;
	}

	public String getCustomerKey() {
		return customerKey;
	}

	public void setCustomerKey(String customerKey) {
		this.customerKey = customerKey;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
}
