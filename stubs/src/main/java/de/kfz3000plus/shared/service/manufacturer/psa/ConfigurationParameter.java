package de.kfz3000plus.shared.service.manufacturer.psa;

import de.kfz3000plus.shared.service.ServiceGlobals;

/**
 * Stand-in for the shared library's configuration keys of the PSA service (M006), which no registry
 * serves. The service reads its keys by name (company[{company}].psabox-soft.{citroen|peugeot}.send-path
 * and .receive-path, company[{company}].{citroen|peugeot}.speeder.enabled, .delivery-note.enabled,
 * .master-data.enabled); no member is read.
 */
public interface ConfigurationParameter extends ServiceGlobals {
}
