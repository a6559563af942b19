/*
 * Creates one employee DAO on the given engine at construction and hands out that same instance on
 * every call.
 */
package de.pridanex.core.db.dao;

import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.db.entity.DAOFactory;
import de.pridanex.core.db.entity.MitarbeiterDAO;

/**
 * The data access objects on the core database.
 */
public class DAOFactoryImpl implements DAOFactory {

	private final MitarbeiterDAO mitarbeiterDAO;

	public DAOFactoryImpl(DatabaseEngine databaseEngine) {

		this.mitarbeiterDAO = new MitarbeiterDAOImpl(databaseEngine);
	}

	@Override
	public MitarbeiterDAO getMitarbeiterDAO() {

		return mitarbeiterDAO;
	}
}
