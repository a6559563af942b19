package de.pridanex.core.mail;

/**
 * Priorität einer Mail (Header X-Priority 5..1).
 */
public enum MailPriority {
	VeryLow, Low, Normal, High, VeryHigh
}
