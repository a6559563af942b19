package de.pridanex.core;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the bundle de.pridanex.core.messages; a missing text gives !key!.
 */
public class Messages {

	private static final String BUNDLE_NAME = "de.pridanex.core.messages";

	public static String getString(String key) {
		
		try {
			
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
			
		} catch(MissingResourceException e) {
			
			return '!' + key + '!';
		}
	}
}
