package de.kfz3000plus.shared.config;

/**
 * Stand-in for the shared library's configuration parameters, which no registry serves.
 * PSK is the pass phrase from which stored secrets of the configuration are encrypted and decrypted
 * (see AbstractConfig#getByteArray); this stand-in has its own value.
 */
public interface ServerConfigurationParameter {

	String PSK = "pridanex-server-configuration";
}
