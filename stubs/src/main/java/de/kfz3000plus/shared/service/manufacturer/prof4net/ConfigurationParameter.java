package de.kfz3000plus.shared.service.manufacturer.prof4net;

import de.kfz3000plus.shared.service.ServiceGlobals;

/**
 * Stand-in for the shared library's configuration keys of the Prof4Net Catch service (M107), which
 * no registry serves. The service reads its keys by name (catch.export-time,
 * company[{company}].catch.enabled); no member is read.
 */
public interface ConfigurationParameter extends ServiceGlobals {
}
