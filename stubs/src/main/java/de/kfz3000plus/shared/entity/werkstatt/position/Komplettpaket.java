package de.kfz3000plus.shared.entity.werkstatt.position;

import java.math.BigDecimal;
import java.util.List;

/**
 * Stand-in for the shared library's complete package of a workshop job, which no registry serves: a
 * position that holds positions.
 */
public class Komplettpaket extends Position {

	private final List<Position> positionen;

	public Komplettpaket(BigDecimal menge, String nummer, String text, List<Position> positionen) {

		super(menge, nummer, text);
		this.positionen = positionen;
	}

	public List<Position> getPositionen() {

		return positionen;
	}
}
