package de.kfz3000plus.shared.service.manufacturer.fmade;

import de.kfz3000plus.shared.service.ServiceGlobals;

/**
 * Stand-in for the shared library's configuration keys of the fmade service (M109), which no
 * registry serves. The service reads its key by name (company[{company}].fsales.enabled); no
 * member is read.
 */
public interface ConfigurationParameter extends ServiceGlobals {
}
