/*
 * Provides date and time patterns in two forms: factory methods that return a new SimpleDateFormat
 * on every call, and shared DateTimeFormatter constants, which are immutable and can be used by
 * several threads at once. The conversions between Date, LocalDateTime, LocalDate and Timestamp
 * return null for null and use the system default time zone. The Calendar conversion is the
 * exception: the caller supplies its zone.
 */
package de.pridanex.core.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Date helpers of the server.
 */
public class DateUtils {

	/**
	 * A new format per call, as SimpleDateFormat is not thread-safe.
	 */
	public static DateFormat createDateFormat_yyyyMMddHHmmss() {

		return new SimpleDateFormat("yyyyMMddHHmmss");
	}

	/**
	 * dd.MM.yyyy HH:mm:ss, a new format per call.
	 */
	public static DateFormat createDateFormat_DefaultFullDateWithTime() {

		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	}

	/**
	 * Day, month and four-digit year, then hours, minutes and seconds: 14 digits with no
	 * separators.
	 */
	public static final java.time.format.DateTimeFormatter dateTimeFormatter_ddMMyyyyHHmmss = java.time.format.DateTimeFormatter.ofPattern("ddMMyyyyHHmmss");

	/**
	 * The same fields in year-first order, so strings in this form sort in time order.
	 */
	public static final java.time.format.DateTimeFormatter dateTimeFormatter_yyyyMMddHHmmss = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	public static final java.time.format.DateTimeFormatter dateTimeFormatter_yyyyMMdd = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd");

	/** Null for null. */
	public static java.time.LocalDateTime asLocalDateTime(java.util.Date date) {

		// The instant is read in the system default zone, so the same Date can give different
		// local times on servers in different zones.
		return date == null ? null : java.time.LocalDateTime.ofInstant(date.toInstant(), java.time.ZoneId.systemDefault());
	}

	/** Null for null. */
	public static java.util.Date asDate(java.time.LocalDateTime dateTime) {

		// In a daylight-saving gap or overlap, atZone picks the offset, so a round trip through
		// asLocalDateTime may not give back the same value.
		return dateTime == null ? null : java.util.Date.from(dateTime.atZone(java.time.ZoneId.systemDefault()).toInstant());
	}

	public static DateFormat createDateFormat_ddMMyyyyHHmmssSSS() {

		// SSS adds milliseconds, for 17 digits in all.
		return new java.text.SimpleDateFormat("ddMMyyyyHHmmssSSS");
	}

	/** Null for null. */
	public static java.time.LocalDate asLocalDate(java.util.Date date) {

		// The date is first shifted to the default zone and the time of day then dropped, so near
		// midnight the day can differ from the one in UTC.
		return date == null ? null : date.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate();
	}

	/** Null for null. */
	public static java.sql.Timestamp asSQLTimestamp(java.time.LocalDateTime dateTime) {

		// Timestamp.valueOf reads the local date-time in the JVM's default zone, matching the
		// other conversions.
		return dateTime == null ? null : java.sql.Timestamp.valueOf(dateTime);
	}

	public static final java.time.format.DateTimeFormatter dateTimeFormatter_ddMMyyyy = java.time.format.DateTimeFormatter.ofPattern("ddMMyyyy");

	public static final java.time.format.DateTimeFormatter dateTimeFormatter_dd_MM_yyyy = java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy");

	public static final java.time.format.DateTimeFormatter dateTimeFormatter_DefaultFullDateWithTime = java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

	/** The calendar's instant in the time zone; null for null. */
	public static java.time.LocalDateTime asLocalDateTime(java.util.Calendar calendar, java.util.TimeZone timeZone) {

		// timeZone must not be null when a calendar is given.
		return calendar == null ? null : java.time.LocalDateTime.ofInstant(calendar.toInstant(), timeZone.toZoneId());
	}

	public static SimpleDateFormat createDateFormat_yyyy_MM_dd() {

		return new SimpleDateFormat("yyyy-MM-dd");
	}

	public static SimpleDateFormat createDateFormat_dd_MM_yyyy() {

		return new SimpleDateFormat("dd.MM.yyyy");
	}

	/**
	 * Year first with dashes; the same fields as dateTimeFormatter_DefaultFullDateWithTime in a
	 * different order.
	 */
	public static final java.time.format.DateTimeFormatter dateTimeFormatter_DefaultFullDateWithTime_English = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static final java.time.format.DateTimeFormatter dateTimeFormatter_yyyy_MM_dd = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd");

	public static DateFormat createDateFormat_yyyyMMddHHmmssSSS() {

		return new SimpleDateFormat("yyyyMMddHHmmssSSS");
	}
}
