/*
 * One queued spooler entry: its payload and when it was enqueued.
 */
package de.pridanex.api.spool;

import java.util.Date;

public interface SpoolerEntity {

	Object getData();

	Date getEnqueueDate();
}
