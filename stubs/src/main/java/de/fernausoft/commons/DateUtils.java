package de.fernausoft.commons;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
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

	public static final DateTimeFormatter dateTimeFormatter_yyyyMMddHHmmss = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	/** The calendar's instant in the system time zone, whatever zone the calendar has. */
	public static LocalDateTime asLocalDateTime(Calendar calendar) {

		return LocalDateTime.ofInstant(calendar.toInstant(), ZoneId.systemDefault());
	}

	/** Seconds since the epoch in the system time zone. */
	public static LocalDateTime asLocalDateTime(int epochSeconds) {

		return LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), ZoneId.systemDefault());
	}

	public static Instant toInstant(LocalDateTime dateTime, ZoneId zone) {

		return dateTime.atZone(zone).toInstant();
	}

	public static ZonedDateTime asZonedDateTime(LocalDateTime dateTime) {

		return dateTime.atZone(ZoneId.systemDefault());
	}

	/** E.g. 2024-05-17T10:15:30+02 */
	public static final DateTimeFormatter dateTimeFormatter_yyyy_MM_dd_T_HH_mm_ssX = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX");
}
