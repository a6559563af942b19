package de.kfz3000plus.shared.communication.generic.server.dms;

/**
 * Stand-in for the shared library's constants of the generic DMS service (kfz3000plus shared), which no
 * registry serves; the server uses none of them.
 */
public interface DMSServiceConstants {
}
