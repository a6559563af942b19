package de.pridanex.core.spool;

import de.pridanex.api.spool.Spooler;
import de.pridanex.api.spool.SpoolerException;
import de.pridanex.core.engine.ServerEngine;
import de.pridanex.core.plugin.PluginInformation;

/**
 * Named spoolers of the server and of the plugins (pluginInformation null = the server's own).
 */
public interface ServerSpoolerEngine extends ServerEngine {

	Spooler createSpooler(String spoolerName) throws SpoolerException;

	Spooler createSpooler(String spoolerName, PluginInformation pluginInformation) throws SpoolerException;

	void destroySpooler(Spooler spooler);
}
