package de.pridanex.api.db;

/**
 * The database systems the engine knows; only PostgreSQL is supported.
 */
public enum DatabaseDialect {

	POSTGRESQL
}
