package de.fernausoft.csv.jlcp;

import java.io.Reader;

/**
 * Stand-in for the fernausoft JLCP CSV library's reader factory, which no registry serves.
 */
public class Unmarshaller {

	private final JLCPContext context;

	Unmarshaller(JLCPContext context) {

		this.context = context;
	}

	public EntityReader unmarshall(Reader reader) throws CSVProcessingException {

		return new EntityReader(context, reader);
	}
}
