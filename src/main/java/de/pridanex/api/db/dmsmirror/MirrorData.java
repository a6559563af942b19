package de.pridanex.api.db.dmsmirror;

/**
 * The kinds of DMS data the mirror keeps; the deletion log (DELP) is always refreshed first and has no entry.
 */
public enum MirrorData {

	CONTACT, CUSTOMER, VEHICLE, APPOINTMENT, INVOICE, PROSPECT, SALUTATION
}
