package de.kfz3000plus.shared.utils;

import de.kfz3000plus.shared.db.DatabaseException;

/**
 * Stand-in for the shared library's sequencer (kfz3000plus shared), which no registry serves.
 */
public interface Sequencer {

	int nextSequence() throws DatabaseException;
}
