package de.kfz3000plus.shared;

/**
 * Stand-in for the shared library's constants interface, which no registry serves. The server only
 * implements it; none of its constants are read.
 */
public interface GlobalConstants {
}
