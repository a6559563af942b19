package de.pridanex.core.microservices;

import java.io.File;
import java.io.IOException;

import de.fernausoft.commons.ExecutionResult;
import de.fernausoft.commons.Version;
import de.fernausoft.commons.VersionFormatException;
import de.pridanex.core.utils.Utils;

/**
 * The server's PDF printing through PDF24 (Windows): whether it can print and which PDF24 version is installed.
 */
public class PrintService {

	private static final PrintService INSTANCE = new PrintService();

	public static PrintService getInstance() {

		return INSTANCE;
	}

	private File getPdf24Program() {

		return new File(System.getProperty("pridanex.pdf24.path", System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files") + "\\PDF24"), "pdf24-DocTool.exe");
	}

	/** Null when printing is possible, otherwise why not. */
	public String getPrinterNotReadyReason() {

		if (!Utils.isWindowsOS()) {
			return "PDF24 ist nur unter Windows verfügbar";
		}
		if (!getPdf24Program().isFile()) {
			return "PDF24 ist nicht installiert: " + getPdf24Program();
		}
		return null;
	}

	public boolean isPrinterReady() {

		return getPrinterNotReadyReason() == null;
	}

	/** The installed PDF24 version, null if unknown. */
	public Version getPdf24Version() {

		if (!Utils.isWindowsOS() || !getPdf24Program().isFile()) {
			return null;
		}
		try {
			ExecutionResult r = Utils.executeCommand("powershell", "-NoProfile", "-Command", "(Get-Item '" + getPdf24Program() + "').VersionInfo.ProductVersion");
			String v = r.getOutputString().trim().replaceAll("^(\\d+(\\.\\d+){0,2}).*", "$1");
			return r.getExitCode() == 0 ? Version.parseString(v) : null;
		} catch (IOException | VersionFormatException e) {
			return null;
		}
	}
}
