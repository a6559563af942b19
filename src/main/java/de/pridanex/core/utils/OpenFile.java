package de.pridanex.core.utils;

/**
 * A file held open by a process: path, open mode, number of open handles and the process.
 */
public class OpenFile {

	private final String openFile;
	private final String oeffnungsmodus;
	private final int sperrungsanzahl;
	private final String zugriffDurch;

	public OpenFile(String openFile, String oeffnungsmodus, int sperrungsanzahl, String zugriffDurch) {

		this.openFile = openFile;
		this.oeffnungsmodus = oeffnungsmodus;
		this.sperrungsanzahl = sperrungsanzahl;
		this.zugriffDurch = zugriffDurch;
	}

	public String getOpenFile() {

		return openFile;
	}

	public String getOeffnungsmodus() {

		return oeffnungsmodus;
	}

	public int getSperrungsanzahl() {

		return sperrungsanzahl;
	}

	public String getZugriffDurch() {

		return zugriffDurch;
	}
}
