package de.kfz3000plus.shared.db.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import de.kfz3000plus.shared.db.Database;
import de.kfz3000plus.shared.utils.Sequencer;

/**
 * Stand-in for the shared library's sequencer (kfz3000plus shared), which no registry serves: a named
 * counter in the table srv_sequencer, counted up atomically; the first value is the start value.
 */
public class DefaultSequencer implements Sequencer {

	private final Database database;
	private final String name;
	private final int startValue;

	public DefaultSequencer(Database database, String name) {

		this(database, name, 1);
	}

	public DefaultSequencer(Database database, String name, int startValue) {

		this.database = database;
		this.name = name;
		this.startValue = startValue;
	}

	@Override
	public int nextSequence() {

		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = database.getConnection();
			ps = c.prepareStatement("INSERT INTO srv_sequencer (name, value) VALUES (?, ?)"
					+ " ON CONFLICT (name) DO UPDATE SET value = srv_sequencer.value + 1 RETURNING value");
			ps.setString(1, name);
			ps.setInt(2, startValue);
			rs = ps.executeQuery();
			rs.next();
			int value = rs.getInt(1);
			c.commit();
			return value;
		} catch (SQLException e) {
			throw new IllegalStateException("Der Zähler " + name + " konnte nicht weitergezählt werden", e);
		} finally {
			database.closeResources(rs, ps, c);
		}
	}
}
