package de.pridanex.api.spool;

/**
 * Retry delay after a failed entry in minutes; the retry falls on a multiple of it.
 */
public enum RetryTriggerIntervall {

	trigger_5, trigger_10, trigger_15, trigger_30, trigger_60
}
