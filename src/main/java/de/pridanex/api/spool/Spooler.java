package de.pridanex.api.spool;

/**
 * A persistent FIFO queue whose entries are handed one after another to its processor.
 */
public interface Spooler {

	void setRetryTriggerIntervall(RetryTriggerIntervall intervall);

	void enqueue(Object o) throws SpoolerException;

	int size();

	/**
	 * Sets the processor and starts the spooler.
	 */
	void setSpoolerProcessor(SpoolerProcessor processor);

	void setProcessor(SpoolerProcessor processor);

	void stop();

	void start();

	void start(boolean executeQueuedItems);

	MetaData getMetaData();
}
