package de.kfz3000plus.shared.db.file.metadata;

import java.util.List;

import de.lanvotix.globals.Brand;

/**
 * Stand-in for the shared library's file metadata (kfz3000plus shared), which no registry serves:
 * what a stored file is (direction, description, brand, trace/archive/error file, process id, tags).
 */
public class Metadata {

	public enum Direction { Local, Incoming, Outgoing }

	final Direction direction;
	final String description;
	final Brand brand;
	final boolean traceFile;
	final boolean archiveFile;
	final boolean errorFile;
	final Integer processId;
	final List<String> tags;

	Metadata(MetadataBuilder b) {

		direction = b.direction;
		description = b.description;
		brand = b.brand;
		traceFile = b.traceFile;
		archiveFile = b.archiveFile;
		errorFile = b.errorFile;
		processId = b.processId;
		tags = List.copyOf(b.tags);
	}

	public Direction getDirection() {
		return direction;
	}

	public String getDescription() {
		return description;
	}

	public Brand getBrand() {
		return brand;
	}

	public boolean isTraceFile() {
		return traceFile;
	}

	public boolean isArchiveFile() {
		return archiveFile;
	}

	public boolean isErrorFile() {
		return errorFile;
	}

	public Integer getProcessId() {
		return processId;
	}

	public List<String> getTags() {
		return tags;
	}
}
