package de.pridanex.core.db.entity;

/**
 * The data access objects of the core tables.
 */
public interface DAOFactory {

	MitarbeiterDAO getMitarbeiterDAO();
}
