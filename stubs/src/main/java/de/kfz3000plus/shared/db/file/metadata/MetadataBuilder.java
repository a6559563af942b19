package de.kfz3000plus.shared.db.file.metadata;

import java.util.ArrayList;
import java.util.List;

import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;

/**
 * Stand-in for the shared library's metadata builder (kfz3000plus shared), which no registry serves.
 */
public class MetadataBuilder {

	Metadata.Direction direction;
	String description;
	Brand brand;
	boolean traceFile;
	boolean archiveFile;
	boolean errorFile;
	Integer processId;
	final List<String> tags = new ArrayList<>();

	public MetadataBuilder setDirection(Metadata.Direction direction) {
		this.direction = direction;
		return this;
	}

	public MetadataBuilder withDescription(String description) {
		this.description = description;
		return this;
	}

	public MetadataBuilder setBrand(Brand brand) {
		this.brand = brand;
		return this;
	}

	public MetadataBuilder isTraceFile() {
		this.traceFile = true;
		return this;
	}

	public MetadataBuilder isArchiveFile() {
		this.archiveFile = true;
		return this;
	}

	public MetadataBuilder setErrorFile(boolean errorFile) {
		this.errorFile = errorFile;
		return this;
	}

	public MetadataBuilder setProcessId(int processId) {
		this.processId = processId;
		return this;
	}

	public MetadataBuilder addTag(String tag) {
		tags.add(tag);
		return this;
	}

	/** The interface id is kept as a tag of the file. */
	public MetadataBuilder setInterface(Interface anInterface) {
		return addTag(anInterface.name());
	}

	public Metadata build() {
		return new Metadata(this);
	}
}
