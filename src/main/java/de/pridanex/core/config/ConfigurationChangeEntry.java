/*
 * Listeners read both values through the typed getters of Value and record their verdict with
 * setTestResult. hasChanged compares only the raw strings, so two null values count as unchanged.
 */
package de.pridanex.core.config;

import de.fernausoft.commons.config.AbstractConfig;

/**
 * Old and new value of one configuration key, with the result of the listeners' checks.
 */
public class ConfigurationChangeEntry {

	public enum Result {
		Ok, Error, RestartRequired
	}

	private final String key;
	private final Value oldValue;
	private final Value newValue;
	/**
	 * Stays null until setTestResult is called; setOkTestResults of the event only fills a null
	 * result.
	 */
	private Result result;
	private String message;

	public ConfigurationChangeEntry(String key, String oldValue, String newValue) {
		
		this.key = key;
		this.oldValue = new Value(oldValue);
		this.newValue = new Value(newValue);
	}

	public boolean hasChanged() {
		
		// Compares raw strings, not parsed values: " 5" and "5" count as changed.
		return !java.util.Objects.equals(oldValue.getString(), newValue.getString());
	}

	public String getKey() {
		
		return key;
	}

	public Value getOldValue() {
		
		return oldValue;
	}

	public Value getNewValue() {
		
		return newValue;
	}

	public void setTestResult(Result result) {
		
		// Passing null clears any message left from an earlier result.
		setTestResult(result, null);
	}

	public void setTestResult(Result result, String message) {
		
		this.result = result;
		this.message = message;
	}

	public Result getResult() {
		
		return result;
	}

	public String getMessage() {
		
		return message;
	}

	/**
	 * One value read with the typed getters of the configuration.
	 */
	public static class Value extends AbstractConfig {

		private final String value;

		Value(String value) {
			
			this.value = value;
		}

		@Override
		public String getProperty(String key) {
			
			// The key is ignored, so every inherited typed getter that reads through getProperty
			// sees this one value.
			return value;
		}

		@Override
		public String setProperty(String key, String value) {
			
			// Values are read-only.
			throw new UnsupportedOperationException();
		}

		public String getString() {
			
			return value;
		}

		public boolean getBoolean() {
			
			return getBoolean(null);
		}

		public Integer getInteger() {
			
			return getInteger(null);
		}

		public String[] getStringArray() {
			
			return getStringArray(null);
		}

		public byte[] getByteArray(String passPhrase) throws de.fernausoft.commons.crypt.CrypterException {
			
			return getByteArray(null, passPhrase);
		}

		public boolean isNotEmpty() {
			
			return isNotEmpty(null);
		}
	}
}
