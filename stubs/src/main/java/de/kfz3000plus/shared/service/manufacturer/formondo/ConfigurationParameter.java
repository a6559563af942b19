package de.kfz3000plus.shared.service.manufacturer.formondo;

import de.kfz3000plus.shared.service.ServiceGlobals;

/**
 * Stand-in for the shared library's configuration keys of the Formondo service (M106), which no
 * registry serves. The service reads its keys by name (company[{company}].enabled, .ftp.host,
 * .ftp.username, .ftp.password, .ftp.download-path, .ftp.upload-path, .notify.email-address); no
 * member is read.
 */
public interface ConfigurationParameter extends ServiceGlobals {
}
