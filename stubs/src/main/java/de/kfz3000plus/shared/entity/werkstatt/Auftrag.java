package de.kfz3000plus.shared.entity.werkstatt;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import de.kfz3000plus.shared.entity.Fahrzeug;
import de.kfz3000plus.shared.entity.Kunde;

/**
 * Stand-in for the shared library's workshop order entity of the DMS, which no registry serves.
 */
public class Auftrag {

	private final LocalDate auftragsDatum;
	private final LocalDateTime terminWerkstatt;
	private final LocalDateTime terminFertig;
	private final Kunde auftragsKunde;
	private final Fahrzeug fahrzeug;
	private final List<Job> jobs;

	public Auftrag(LocalDate auftragsDatum, LocalDateTime terminWerkstatt, LocalDateTime terminFertig, Kunde auftragsKunde, Fahrzeug fahrzeug, List<Job> jobs) {

		this.auftragsDatum = auftragsDatum;
		this.terminWerkstatt = terminWerkstatt;
		this.terminFertig = terminFertig;
		this.auftragsKunde = auftragsKunde;
		this.fahrzeug = fahrzeug;
		this.jobs = jobs;
	}

	public LocalDate getAuftragsDatum() {

		return auftragsDatum;
	}

	/** Null when the order has no workshop appointment. */
	public LocalDateTime getTerminWerkstatt() {

		return terminWerkstatt;
	}

	/** Null when the order has no completion appointment. */
	public LocalDateTime getTerminFertig() {

		return terminFertig;
	}

	public Kunde getAuftragsKunde() {

		return auftragsKunde;
	}

	/** Null when the order has no vehicle. */
	public Fahrzeug getFahrzeug() {

		return fahrzeug;
	}

	public List<Job> getJobs() {

		return jobs;
	}
}
