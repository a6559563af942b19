package de.pridanex.core.dms;

/**
 * Cobol-Laufzeitumgebung einer DMS-Installation.
 */
public enum CobolEnvironmentType {
	ACUCobol, ISCobol
}
