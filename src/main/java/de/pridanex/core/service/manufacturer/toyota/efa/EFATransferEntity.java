/*
 * Immutable record of one E-FA file, created only through from: the process that produced it, the
 * company, the date-time of the exported data, and the file name and content as text. Because it
 * is Serializable, it can be written to disk as the data of a spooler entry.
 */
package de.pridanex.core.service.manufacturer.toyota.efa;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * One E-FA file waiting in the spooler for its upload.
 */
public class EFATransferEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private final EFAProcessType processType;
	private final int company;
	private final LocalDateTime exportDataDateTime;
	private final String fileName;
	private final String fileContent;

	/**
	 * Private, so every instance comes from from; no argument is checked, and null values are
	 * stored as given.
	 */
	private EFATransferEntity(EFAProcessType processType, int company, LocalDateTime exportDataDateTime, String fileName, String fileContent) {
		
		this.processType = processType;
		this.company = company;
		this.exportDataDateTime = exportDataDateTime;
		this.fileName = fileName;
		this.fileContent = fileContent;
	}

	public static EFATransferEntity from(EFAProcessType processType, int company, LocalDateTime exportDataDateTime, String fileName, String fileContent) {
		
		return new EFATransferEntity(processType, company, exportDataDateTime, fileName, fileContent);
	}

	public EFAProcessType getProcessType() {
		
		return processType;
	}

	public int getCompany() {
		
		return company;
	}

	public LocalDateTime getExportDataDateTime() {
		
		return exportDataDateTime;
	}

	public String getFileName() {
		
		return fileName;
	}

	public String getFileContent() {
		
		return fileContent;
	}
}
