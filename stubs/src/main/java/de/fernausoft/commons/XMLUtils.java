package de.fernausoft.commons;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Stand-in for the commons library's XML helpers, which no registry serves: only the members the server
 * calls.
 */
public class XMLUtils {

	/** The time in the JVM's time zone; null for null. */
	public static XMLGregorianCalendar createXMLGregorianCalendar(LocalDateTime dateTime) {

		if (dateTime == null) {
			return null;
		}
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(GregorianCalendar.from(dateTime.atZone(ZoneId.systemDefault())));
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
