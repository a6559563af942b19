package de.pridanex.core.service.manufacturer.fmade.fsales.entityconverter;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Dates of the mirror as xs:date values of the transfer data.
 */
final class XmlDates {

	private XmlDates() {
	}

	/**
	 * The JAXP factory; a missing implementation is an error of the installation.
	 */
	static DatatypeFactory factory() {
		try {
			return DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Also for java.sql.Date (whose toInstant fails), as Hibernate gives DATE columns.
	 */
	static XMLGregorianCalendar date(DatatypeFactory factory, Date date) {
		return date == null ? null : date(factory, Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate());
	}

	static XMLGregorianCalendar date(DatatypeFactory factory, LocalDateTime dateTime) {
		return dateTime == null ? null : date(factory, dateTime.toLocalDate());
	}

	private static XMLGregorianCalendar date(DatatypeFactory factory, LocalDate date) {
		return factory.newXMLGregorianCalendarDate(date.getYear(), date.getMonthValue(), date.getDayOfMonth(), DatatypeConstants.FIELD_UNDEFINED);
	}
}
