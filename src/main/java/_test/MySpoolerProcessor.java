/*
 * Spooler callbacks that only write to standard output: a start line, then one line per entry with
 * its enqueue date and data, then an end line.
 */
package _test;

import de.pridanex.api.spool.ProcessingException;
import de.pridanex.api.spool.SpoolerEntity;
import de.pridanex.api.spool.SpoolerProcessor;

/**
 * Processor of the manual SpoolerTest: prints each entry.
 */
public class MySpoolerProcessor implements SpoolerProcessor {

	@Override
	public void startProcess() throws ProcessingException {
		
		System.out.println("Start der Verarbeitung");
	}

	@Override
	public void process(SpoolerEntity entity) throws ProcessingException {
		
		// The string concatenation prints the enqueue date and the data in their toString form,
		// whatever their types.
		System.out.println(entity.getEnqueueDate() + ": " + entity.getData());
	}

	@Override
	public void finishProcess() {
		
		System.out.println("Ende der Verarbeitung");
	}
}
