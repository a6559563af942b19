package de.kfz3000plus.shared.entity.werkstatt.position;

import java.math.BigDecimal;

/**
 * Stand-in for the shared library's position of a workshop job, which no registry serves.
 */
public class Position {

	private final BigDecimal menge;
	private final String nummer;
	private final String text;

	public Position(BigDecimal menge, String nummer, String text) {

		this.menge = menge;
		this.nummer = nummer;
		this.text = text;
	}

	/** Null when the position has no quantity. */
	public BigDecimal getMenge() {

		return menge;
	}

	/** Null when the position has no number. */
	public String getNummer() {

		return nummer;
	}

	public String getText() {

		return text;
	}
}
