/*
 * Keeps one night-routine status per company number in a HashMap, the status of the last company,
 * and a dirty flag. It is Serializable, so the whole context can be stored and restored as one
 * object.
 */
package de.pridanex.core.dms;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Status der laufenden Nachtroutine je Firma und die gerade offene Firma; wird serialisiert gespeichert.
 */
public class NRStatusContext implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by company number; setStatus replaces any earlier entry of the same company.
	 */
	private final Map<Integer, NRStatusData> statusMap = new HashMap<>();
	private NRStatusData lastCompanyStatus;
	private boolean dirty;

	public boolean isStatusMapEmpty() {

		return statusMap.isEmpty();
	}

	public void clearAll() {

		statusMap.clear();
		// The dirty flag is left as it is and must be set separately.
		lastCompanyStatus = null;
	}

	public boolean containsEntryForCompany(int firma) {

		return statusMap.containsKey(firma);
	}

	public void setStatus(int firma, NRStatusData status) {

		statusMap.put(firma, status);
	}

	public NRStatusData getStatus(int firma) {

		return statusMap.get(firma);
	}

	public NRStatusData getLastCompanyStatus() {

		return lastCompanyStatus;
	}

	public void setLastCompanyStatus(NRStatusData lastCompanyStatus) {

		this.lastCompanyStatus = lastCompanyStatus;
	}

	public void setDirty(boolean dirty) {

		this.dirty = dirty;
	}
}
