/*
 * Holds data read from a file and tells whether the data is still current. It compares the file's
 * present modification time with the time recorded at the last update call.
 */
package de.pridanex.core.dms.cobol;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Zwischengespeicherte Daten eines Cobol-Programms, gültig solange sich die Änderungszeit der
 * zugehörigen DMS-Datei nicht ändert.
 */
public class CobolFileCacheLastModificationTime {

	private final Path dataFile;
	/**
	 * -1 means update has never run, so isUpToDate is false until then.
	 */
	private long lastModified = -1;
	private Object data;

	public CobolFileCacheLastModificationTime(Path dataFile) {

		this.dataFile = dataFile;
	}

	public boolean isUpToDate() {

		// Current only after an update and while the file time equals the recorded one; any change
		// to the file's time invalidates the data.
		return lastModified != -1 && lastModified == lastModified();
	}

	public void update() {

		lastModified = lastModified();
	}

	private long lastModified() {

		try {
			return Files.getLastModifiedTime(dataFile).toMillis();
		} catch (IOException e) {
			// -2 marks a time that could not be read, and it can never equal the -1 of a cache
			// that was never updated.
			return -2;
		}
	}

	public Object getData() {

		return data;
	}

	public void setData(Object data) {

		this.data = data;
	}
}
