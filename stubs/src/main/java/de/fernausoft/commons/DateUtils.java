package de.fernausoft.commons;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Stand-in for the fernausoft commons date utilities, which no registry serves: only the members
 * the server calls.
 */
public class DateUtils {

	public static ZonedDateTime asZonedDateTime(Date date) {
		
		return date.toInstant().atZone(ZoneId.systemDefault());
	}

	public static Date asDate(LocalDate date) {
		
		return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
