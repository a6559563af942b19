/*
 * Read-only information about a spooler: its name.
 */
package de.pridanex.api.spool;

public interface MetaData {

	String getSpoolerName();
}
