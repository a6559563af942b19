/*
 * Scheduled job that, on each run, only calls requeue on the transporter given at construction.
 */
package de.pridanex.core.mail;

import de.pridanex.api.cron.StaticJob;
import de.pridanex.api.cron.StaticJobExecutionContext;

/**
 * Stündlich: fällige zurückgestellte Mails wieder in die Sendeschlange.
 */
public class RequeueCronJob implements StaticJob {

	private final MailTransporter transporter;

	public RequeueCronJob(MailTransporter transporter) {

		this.transporter = transporter;
	}

	@Override
	public void execute(StaticJobExecutionContext context) {

		transporter.requeue();
	}
}
