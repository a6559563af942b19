package de.pridanex.core.config;

import java.util.LinkedHashMap;
import java.util.Map;

import de.fernausoft.commons.config.AbstractConfig;

/**
 * The entries of one configuration change against the current configuration.
 */
public class ConfigurationChangeEvent {

	private final AbstractConfig current;
	private final Map<String, ConfigurationChangeEntry> entries = new LinkedHashMap<>();

	public ConfigurationChangeEvent(AbstractConfig current, Map<String, String> newValues) {
		
		this.current = current;
		
		for(Map.Entry<String, String> e : newValues.entrySet()) {
			
			entries.put(e.getKey(), new ConfigurationChangeEntry(e.getKey(), current.getProperty(e.getKey()), e.getValue()));
		}
	}

	/**
	 * A key the change does not hold gives an unchanged entry with the current value.
	 */
	public ConfigurationChangeEntry getConfigurationChangeEntry(String key) {
		
		return entries.computeIfAbsent(key, k -> new ConfigurationChangeEntry(k, current.getProperty(k), current.getProperty(k)));
	}

	public ConfigurationChangeEntry getConfigurationChangeEntry(int company, String key) {
		
		return getConfigurationChangeEntry(AbstractConfig.transformKey(company, key));
	}

	public boolean hasChanged(String... keys) {
		
		for(String key : keys) {
			
			if(getConfigurationChangeEntry(key).hasChanged()) {
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Marks the entries of the keys Ok that have no result yet; a result set before (an Error) stays.
	 */
	public void setOkTestResults(String... keys) {
		
		for(String key : keys) {
			
			if(getConfigurationChangeEntry(key).getResult() == null) {
				
				getConfigurationChangeEntry(key).setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
		}
	}

	public Map<String, ConfigurationChangeEntry> getEntries() {
		
		return entries;
	}
}
