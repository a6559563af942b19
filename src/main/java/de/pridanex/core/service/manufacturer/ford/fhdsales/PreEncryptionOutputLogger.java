package de.pridanex.core.service.manufacturer.ford.fhdsales;

import de.pridanex.core.service.manufacturer.ford.fordstar.CleartextLogger;

/**
 * Logs the FHDSales request in clear text before it is signed and encrypted.
 */
public class PreEncryptionOutputLogger extends CleartextLogger {
}
