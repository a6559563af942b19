package de.pridanex.core.service.manufacturer.toyota.efa;

/**
 * How an E-FA file came about: the nightly delta, a manual export from a date, or a file handed in.
 */
public enum EFAProcessType {
	DELTA,
	MANUAL_DATE,
	MANUAL_FILE
}
