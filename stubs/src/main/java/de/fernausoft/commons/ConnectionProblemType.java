package de.fernausoft.commons;

/**
 * Stand-in for the commons library's classification of I/O failures, which no registry serves:
 * the peer could not be reached, or the failure came from elsewhere.
 */
public enum ConnectionProblemType {
	SERVICE_NOT_AVAILABLE, FOREIGN_EXCEPTION
}
