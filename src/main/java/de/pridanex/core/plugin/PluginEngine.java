/*
 * Holds plugin information in a copy-on-write list, so readers can iterate while the list changes.
 */
package de.pridanex.core.plugin;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the plugins known to the server.
 */
public class PluginEngine {

	private final Collection<PluginInformation> pluginInformations = new CopyOnWriteArrayList<>();

	public Collection<PluginInformation> getPluginInformations() {

		// Callers get a read-only view backed by the live list, so they see later changes but
		// cannot modify it.
		return Collections.unmodifiableCollection(pluginInformations);
	}
}
