package de.kfz3000plus.shared.service.manufacturer.toyota;

import de.kfz3000plus.shared.service.ServiceGlobals;

/**
 * Stand-in for the shared library's configuration keys of the Toyota service (M044), which no
 * registry serves. The service reads its keys by name (company[{company}].efa.enabled, .efa.login,
 * .efa.password); no member is read.
 */
public interface ConfigurationParameter extends ServiceGlobals {
}
