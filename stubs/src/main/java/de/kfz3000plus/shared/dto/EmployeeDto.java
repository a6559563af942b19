/*
 * Holds one employee as a plain bean: every field has a getter and a setter with no checks, so
 * nothing is validated, and the exit date is stored and returned without copying.
 */
package de.kfz3000plus.shared.dto;

import java.util.Date;

/**
 * Stand-in for the shared library's employee record (kfz3000plus shared), which no registry serves: one
 * DMS employee as cached in the employees table.
 */
public class EmployeeDto {

	private int id;
	private int companyCode;
	private String fullName;
	private String loginUserShort;
	private String loginPassword;
	private boolean loginIsAdmin;
	private boolean valid;
	private Date exitDate;
	private String manufacturerFordCDSId;
	private boolean notificationDeliveryNotes;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(int companyCode) {
		this.companyCode = companyCode;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getLoginUserShort() {
		return loginUserShort;
	}

	public void setLoginUserShort(String loginUserShort) {
		this.loginUserShort = loginUserShort;
	}

	public String getLoginPassword() {
		return loginPassword;
	}

	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}

	public boolean isLoginIsAdmin() {
		return loginIsAdmin;
	}

	public void setLoginIsAdmin(boolean loginIsAdmin) {
		this.loginIsAdmin = loginIsAdmin;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public Date getExitDate() {
		return exitDate;
	}

	public void setExitDate(Date exitDate) {
		this.exitDate = exitDate;
	}

	public String getManufacturerFordCDSId() {
		return manufacturerFordCDSId;
	}

	public void setManufacturerFordCDSId(String manufacturerFordCDSId) {
		this.manufacturerFordCDSId = manufacturerFordCDSId;
	}

	public boolean isNotificationDeliveryNotes() {
		return notificationDeliveryNotes;
	}

	public void setNotificationDeliveryNotes(boolean notificationDeliveryNotes) {
		this.notificationDeliveryNotes = notificationDeliveryNotes;
	}
}
