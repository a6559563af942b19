package de.kfz3000plus.shared.dto;

/**
 * Stand-in for the shared library's print job record (kfz3000plus shared), which no registry serves.
 */
public class PrintJobDto {

	/** Purpose of a print job; its internal id is handed to the DMS print program. */
	public interface PrintVariation {

		int getInternalId();
	}
}
