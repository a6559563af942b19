package de.fernausoft.csv.jlcp;

/**
 * Stand-in for the fernausoft JLCP CSV library's row hook, which no registry serves: sees every raw
 * record before it is mapped and returns it (possibly fixed), or null to skip it.
 */
public interface RowIntrospector {

	String introspect(String rawRecord);
}
