package de.pridanex.core.dms;

/**
 * Finanzbuchhaltung einer Firma; die Reihenfolge entspricht der Moduloption '0'..'9'.
 */
public enum FibuType {
	KEINE, DATEV, HSFIBU, BRACHT, SAGE, CPSNET, DATEVKNE, SAP, MEGAFIBU, ADDISON
}
