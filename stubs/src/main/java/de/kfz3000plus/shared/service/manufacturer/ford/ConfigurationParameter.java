package de.kfz3000plus.shared.service.manufacturer.ford;

import de.kfz3000plus.shared.service.ServiceGlobals;

/**
 * Stand-in for the shared library's configuration keys of the Ford service (M012), which no registry
 * serves. The service reads its keys by name (company[{company}].dealer-number, .site-code,
 * .goasis.enable, .osb.enable, .voi.enable, ...); no member is read.
 */
public interface ConfigurationParameter extends ServiceGlobals {
}
