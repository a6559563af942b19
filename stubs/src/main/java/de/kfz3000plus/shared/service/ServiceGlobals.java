package de.kfz3000plus.shared.service;

/**
 * Stand-in for the shared library's base of the services' configuration key interfaces, which no
 * registry serves. The server reads none of its members.
 */
public interface ServiceGlobals {
}
