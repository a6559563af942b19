package de.pridanex.api.cobol;

/**
 * Alphanumerisches Feld PIC X(length): der Wert wird auf die Länge mit Leerzeichen aufgefüllt bzw. gekürzt.
 */
public class CobolString {

	private final int length;
	private String value;

	public CobolString(int length) {

		this(length, null);
	}

	public CobolString(int length, String value) {

		this.length = length;
		setString(value);
	}

	public void setString(String value) {

		this.value = value == null ? "" : value;
	}

	public int getLength() {

		return length;
	}

	@Override
	public String toString() {

		return value.length() >= length ? value.substring(0, length) : String.format("%-" + length + "s", value);
	}
}
