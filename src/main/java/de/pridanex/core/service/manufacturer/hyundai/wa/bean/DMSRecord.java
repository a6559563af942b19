/*
 * Converts single columns of the '|'-separated DMS records in both directions. The reading helpers
 * take an already split record and a column index, trim the column, and map empty columns to null
 * (or 0 for integer); join builds a record from the type and typed values in the same formats the
 * readers expect. Reading a missing column or an unparsable date or time fails with
 * CobolUtils.TransformationException; number parsing is delegated to
 * CobolUtils.decimalToBigDecimal.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.bean;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import de.pridanex.core.utils.CobolUtils;

/**
 * Columns of the records that the DMS program kfzHyundaiWA.cob exports and reads ('|'-separated, the record
 * type first): texts as they are, numbers and amounts in the COBOL form ("1.234,50"), dates yyyyMMdd and times
 * yyyyMMddHHmmss; an empty column is null (0 for numbers).
 */
public class DMSRecord {

	/**
	 * Both patterns have fixed digit counts without separators, e.g. 20240105 and 20240105143000.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	private static String column(String[] values, int index) throws CobolUtils.TransformationException {
		
		// values[0] is reported as record type, so a record must contain at least its type column
		// for this message to be built.
		if(index >= values.length) {
			
			throw new CobolUtils.TransformationException("Spalte " + (index + 1) + " fehlt im Satz " + values[0]);
		}
		
		// Trimming makes an all-blank column count as empty in every reader.
		return values[index].trim();
	}

	public static String text(String[] values, int index) throws CobolUtils.TransformationException {
		
		String value = column(values, index);
		
		return value.isEmpty() ? null : value;
	}

	public static int integer(String[] values, int index) throws ParseException, CobolUtils.TransformationException {
		
		BigDecimal value = CobolUtils.decimalToBigDecimal(column(values, index), BigDecimal.ZERO);
		
		// intValue drops any fraction and wraps on overflow; e.g. a column reading 12,7 gives 12.
		return value.intValue();
	}

	public static BigDecimal decimal(String[] values, int index) throws ParseException, CobolUtils.TransformationException {
		
		// Unlike integer, an empty column gives null rather than zero.
		return CobolUtils.decimalToBigDecimal(column(values, index), null);
	}

	public static LocalDate date(String[] values, int index) throws CobolUtils.TransformationException {
		
		String value = column(values, index);
		
		try {
			
			return value.isEmpty() ? null : LocalDate.parse(value, DATE);
			
		} catch(DateTimeParseException e) {
			
			// The parse exception is not kept as cause; only the offending value is reported.
			throw new CobolUtils.TransformationException("Kein Datum yyyyMMdd: '" + value + "'");
		}
	}

	public static LocalDateTime dateTime(String[] values, int index) throws CobolUtils.TransformationException {
		
		String value = column(values, index);
		
		try {
			
			return value.isEmpty() ? null : LocalDateTime.parse(value, DATE_TIME);
			
		} catch(DateTimeParseException e) {
			
			throw new CobolUtils.TransformationException("Kein Zeitpunkt yyyyMMddHHmmss: '" + value + "'");
		}
	}

	/**
	 * The record of the type with the values in the form the parse methods read.
	 */
	public static String join(String type, Object... values) {
		
		List<String> columns = new ArrayList<>();
		columns.add(type);
		
		for(Object value : values) {
			
			if(value == null) {
				
				// Null becomes an empty column, which text, date, dateTime and decimal read back
				// as null and integer as 0.
				columns.add("");
			} else if(value instanceof BigDecimal) {
				
				// Plain notation without exponent or grouping, with a decimal comma; e.g. 1234.50
				// is written "1234,50".
				columns.add(((BigDecimal) value).toPlainString().replace('.', ','));
			} else if(value instanceof LocalDateTime) {
				
				// Checked before LocalDate; the two types are unrelated, so the order only matters
				// for readability.
				columns.add(((LocalDateTime) value).format(DATE_TIME));
			} else if(value instanceof LocalDate) {
				
				columns.add(((LocalDate) value).format(DATE));
			} else {
				
				// Any other value, such as an Integer, is written via toString; separators and
				// line breaks become spaces so one value cannot split the record or start a new
				// one.
				columns.add(value.toString().replace('|', ' ').replace('\r', ' ').replace('\n', ' '));
			}
		}
		
		// The result has one more column than there are values, the type coming first.
		return String.join("|", columns);
	}
}
