package de.pridanex.core.service.manufacturer.ford.fhdsales;

import de.pridanex.core.service.manufacturer.ford.fordstar.CleartextLogger;

/**
 * Logs the FHDSales answer in clear text after it is decrypted.
 */
public class PostDecryptionInputLogger extends CleartextLogger {
}
