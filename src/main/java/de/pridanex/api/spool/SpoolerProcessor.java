package de.pridanex.api.spool;

/**
 * Works off a spooler: startProcess, then process for each entry in order, finishProcess always.
 * A ProcessingException keeps the entry and retries it at the next trigger.
 */
public interface SpoolerProcessor {

	void startProcess() throws ProcessingException;

	void process(SpoolerEntity entity) throws ProcessingException;

	void finishProcess();
}
