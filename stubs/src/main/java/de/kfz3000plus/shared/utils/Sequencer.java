package de.kfz3000plus.shared.utils;

/**
 * Stand-in for the shared library's sequencer (kfz3000plus shared), which no registry serves.
 */
public interface Sequencer {

	/** The next value; a failing store throws an unchecked exception, as callers catch none. */
	int nextSequence();
}
