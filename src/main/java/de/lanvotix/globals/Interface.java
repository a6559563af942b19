package de.lanvotix.globals;

/**
 * Ids of the interfaces (exchanges with outside systems) that trace files are filed under.
 */
public enum Interface {
	ID0248, ID0267, ID0294, ID0364, ID0427, ID0429, ID0430, ID0431, ID0436, ID0439
}
