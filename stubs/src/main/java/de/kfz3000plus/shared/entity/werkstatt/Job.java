package de.kfz3000plus.shared.entity.werkstatt;

import java.util.List;

import de.kfz3000plus.shared.entity.werkstatt.position.Position;

/**
 * Stand-in for the shared library's job of a workshop order, which no registry serves.
 */
public class Job {

	private final int nummer;
	private final List<Position> positionen;

	public Job(int nummer, List<Position> positionen) {

		this.nummer = nummer;
		this.positionen = positionen;
	}

	public int getNummer() {

		return nummer;
	}

	public List<Position> getPositionen() {

		return positionen;
	}
}
