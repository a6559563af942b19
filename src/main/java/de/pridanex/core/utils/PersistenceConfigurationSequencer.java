package de.pridanex.core.utils;

import de.kfz3000plus.shared.utils.Sequencer;
import de.pridanex.core.config.PersistenceConfiguration;

/**
 * A counter kept under its key in the settings of a service: it counts from min to max, then starts
 * again at min. The first value is min.
 */
public class PersistenceConfigurationSequencer implements Sequencer {

	private final PersistenceConfiguration settings;
	private final String key;
	private final int min;
	private final int max;

	public PersistenceConfigurationSequencer(PersistenceConfiguration settings, String key, int min, int max) {
		
		this.settings = settings;
		this.key = key;
		this.min = min;
		this.max = max;
	}

	@Override
	public synchronized int nextSequence() {
		
		String last = settings.getString(key);
		int next = last == null || last.isEmpty() ? min : Integer.parseInt(last.trim()) + 1;
		
		if(next > max || next < min) {
			
			next = min;
		}
		
		settings.setString(key, "" + next);
		
		return next;
	}
}
