package de.pridanex.core.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Umwandlung von Werten aus den Exportdateien des Cobol-DMS.
 */
public class CobolUtils {

	/**
	 * Ein Wert aus einer Cobol-Datei ließ sich nicht in die Zielstruktur übertragen.
	 */
	public static class TransformationException extends Exception {

		private static final long serialVersionUID = 1L;

		public TransformationException(String message) {

			super(message);
		}
	}

	/**
	 * Dezimalzahl im Cobol-Format ("1.234,50", Vorzeichen vorn oder hinten, z.B. "12,5-"); leer ergibt defaultValue.
	 */
	public static BigDecimal decimalToBigDecimal(String value, BigDecimal defaultValue) throws ParseException {

		String text = value == null ? "" : value.trim();
		if (text.isEmpty()) {
			return defaultValue;
		}
		boolean negative = text.endsWith("-");
		if (negative || text.endsWith("+")) {
			text = text.substring(0, text.length() - 1).trim();
		}
		DecimalFormat format = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.GERMANY));
		format.setParseBigDecimal(true);
		ParsePosition position = new ParsePosition(0);
		BigDecimal number = (BigDecimal) format.parse(text, position);
		if (number == null || position.getIndex() != text.length()) {
			throw new ParseException("Keine Cobol-Dezimalzahl: '" + value + "'", position.getErrorIndex() < 0 ? position.getIndex() : position.getErrorIndex());
		}
		return negative ? number.negate() : number;
	}
}
