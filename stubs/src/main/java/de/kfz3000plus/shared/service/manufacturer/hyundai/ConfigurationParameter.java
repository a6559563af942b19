package de.kfz3000plus.shared.service.manufacturer.hyundai;

import de.kfz3000plus.shared.service.ServiceGlobals;

/**
 * Stand-in for the shared library's configuration keys of the Hyundai service, which no registry serves.
 * The service reads its keys by name (wa.username, wa.password, company[{company}].wa.enabled,
 * .wa.dealer-id, .wa.hersteller-code, .wa.bereich-stundensatz); no member is read.
 */
public interface ConfigurationParameter extends ServiceGlobals {
}
