package de.pridanex.api.mail;

/**
 * Empfänger einer Benachrichtigung: ADMIN geht an Hersteller und Kunde.
 */
public enum SpecialRecipient {
	ADMIN, VENDOR, CUSTOMER
}
