package de.pridanex.api.db.dmsmirror;

/**
 * Owner of a contact person or kind of a new record: customer or prospect.
 */
public enum CustomerType {

	CUSTOMER, PROSPECT
}
