package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The kind of a vehicle for sale.
 */
@XmlType(name = "VehicleTypeType")
@XmlEnum
public enum VehicleTypeType {
	NEW, USED, AGENCY, DEMO
}
