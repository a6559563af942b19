/*
 * Holds the schema and table names that SQL resources reach through placeholders; the annotation
 * on each constant gives the placeholder kind (1 for a database object, 2 for a table) and the
 * name used inside the placeholder.
 */
package de.pridanex.core.db;

/**
 * Names the SQL resources refer to through {db:...} and {tbl:...} placeholders.
 */
public class DatabaseConstants {

	@DatabaseReferenceField(type = 1, name = "core")
	public static final String SCHEMA_CORE = "public";

	@DatabaseReferenceField(type = 2, name = "property")
	public static final String TABLE_PROPERTY = "srv_property";

	@DatabaseReferenceField(type = 2, name = "file")
	public static final String TABLE_FILE = "srv_file";

	@DatabaseReferenceField(type = 2, name = "sequencer")
	public static final String TABLE_SEQUENCER = "srv_sequencer";

	@DatabaseReferenceField(type = 2, name = "country")
	public static final String TABLE_COUNTRY = "staticdata_country";

	@DatabaseReferenceField(type = 2, name = "employees")
	public static final String TABLE_EMPLOYEES = "employees";
}
