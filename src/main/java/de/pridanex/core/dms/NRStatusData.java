/*
 * Serializable status of one company's night routine. It holds the fixed company number, start and
 * end times as longs, permit and success flags, and a log text, all set through setters after
 * construction.
 */
package de.pridanex.core.dms;

import java.io.Serializable;

/**
 * Status der Nachtroutine einer Firma (Firma 0 = gesamte Nachtverarbeitung).
 */
public class NRStatusData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Final: the company is fixed for the life of the object, while the other fields change
	 * through setters.
	 */
	private final int firma;
	private long start;
	private long end;
	private boolean permit;
	private boolean success;
	private String log;

	public NRStatusData(int firma) {

		this.firma = firma;
	}

	public int getFirma() {

		return firma;
	}

	public void setStart(long start) {

		this.start = start;
	}

	public void setEnd(long end) {

		this.end = end;
	}

	public void setPermit(boolean permit) {

		this.permit = permit;
	}

	public void setSuccess(boolean success) {

		this.success = success;
	}

	public void setLog(String log) {

		this.log = log;
	}
}
