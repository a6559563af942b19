package de.pridanex.core.db.dmsmirror;

/**
 * Copies the values of equally named properties between a mirror entity and its CSV bean.
 */
public interface EntityCopystation {

	/**
	 * @deprecated Schlüssel und konvertierte Felder (id, Nummern, geteilte Zeitstempel) setzen die Importer selbst
	 */
	@Deprecated
	void copyEntity(Object source, Object target);
}
