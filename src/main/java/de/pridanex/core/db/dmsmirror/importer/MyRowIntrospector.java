package de.pridanex.core.db.dmsmirror.importer;

import de.fernausoft.csv.jlcp.RowIntrospector;

/**
 * Skips the empty lines of the invoice position export (positions without data).
 */
public class MyRowIntrospector implements RowIntrospector {

	@Override
	public String introspect(String rawRecord) {

		return rawRecord.trim().isEmpty() ? null : rawRecord;
	}
}
