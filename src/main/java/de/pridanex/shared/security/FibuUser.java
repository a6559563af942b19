package de.pridanex.shared.security;

/**
 * Benutzer der Finanzbuchhaltung (firmenübergreifend).
 */
public class FibuUser extends User {
}
