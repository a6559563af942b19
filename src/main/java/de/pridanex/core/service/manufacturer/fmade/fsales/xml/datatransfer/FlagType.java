/*
 * Wraps a single boolean as the text of its element; the customer marketing block uses one per
 * consent.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A yes/no marketing consent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FlagType", propOrder = {})
public class FlagType {

	// Written as the XML boolean text true or false. Being primitive, it defaults to false when
	// unset.
	@XmlValue
	protected boolean value;

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
