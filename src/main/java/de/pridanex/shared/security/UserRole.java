package de.pridanex.shared.security;

/**
 * Rolle eines angemeldeten Benutzers.
 */
public enum UserRole {
	SuperAdmin, Admin, User, Guest
}
