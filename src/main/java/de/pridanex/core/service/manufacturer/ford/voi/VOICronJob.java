/*
 * Quartz job that starts the VOI processing of the FordService every five minutes from Monday to
 * Saturday. A RuntimeException that escapes is logged and mailed to the vendor as an error
 * notification instead of being rethrown.
 */
package de.pridanex.core.service.manufacturer.ford.voi;

import de.pridanex.api.mail.MailServer;
import de.pridanex.api.mail.SpecialRecipient;
import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.ford.FordService;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class VOICronJob extends AbstractDynamicServiceCronJob<FordService> {
    /**
     * Quartz fields: second 0, every fifth minute, any hour, no specific day of month, every
     * month, Monday through Saturday.
     */
    public static final String CRON_SCHEDULE = "0 */5 * ? * MON-SAT";
    private static Logger logger = Logger.getLogger(VOICronJob.class);

    @Override
    protected Class<FordService> getServiceClass() {
        return FordService.class;
    }

    public void execute(final JobExecutionContext context) throws JobExecutionException {
        try {
            // executeRegularlyCron already catches per-company failures, so only exceptions
            // outside those catches reach the handler below.
            service.getVoiContext().executeRegularlyCron();
        } catch (RuntimeException e) {
            logger.error("Es trat ein Fehler während der Ausführung der VOI-Verarbeitung auf", e);
            // Benachrichtigung per Mail
            service.getServerContext().getMailEngine().sendNotification(MailServer.NotificationType.Error,
                    SpecialRecipient.VENDOR,
                    "Ford::VOI",
                    "Fehler währen der VOI-Verarbeitung",
                    "Es trat ein Fehler während der Ausführung der VOI-Verarbeitung auf",
                    e);
        }
    }
}
