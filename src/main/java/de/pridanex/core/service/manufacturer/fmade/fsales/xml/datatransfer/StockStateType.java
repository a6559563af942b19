package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The availability of a vehicle for sale.
 */
@XmlType(name = "StockStateType")
@XmlEnum
public enum StockStateType {
	BESTELLT, LAGERND, AUSGELIEFERT, IN_REPARATUR, FIKTIV
}
