/*
 * Starts a cron engine and a spooler engine on a fixed repository path, then creates a spooler
 * named testSpooler with retry interval trigger_5 and a MySpoolerProcessor. The cron engine is
 * initialised and started before it is handed to the spooler engine, and the main thread then
 * sleeps so the engines get time to run.
 */
package _test;

import de.pridanex.api.spool.RetryTriggerIntervall;
import de.pridanex.api.spool.Spooler;
import de.pridanex.api.spool.SpoolerException;
import de.pridanex.api.spool.SpoolerProcessor;
import de.pridanex.core.cron.CronEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.spool.SpoolerEngineImpl;

import java.nio.file.Paths;
import java.util.UUID;

public class SpoolerTest {

   public static void main(String[] args) throws StateException, EngineException, SpoolerException, InterruptedException {
      CronEngine cronEngine = new CronEngine();
      cronEngine.initEngine();
      cronEngine.startEngine();
      SpoolerEngineImpl engine = new SpoolerEngineImpl(cronEngine,Paths.get("/daten/repositories/repository/spool/spooler"));
      engine.startEngine();
      UUID.fromString("0f881ae5-23bc-4ead-9aa6-e67dc015740b");//testling
      Spooler spooler = engine.createSpooler("testSpooler", null);
      spooler.setRetryTriggerIntervall(RetryTriggerIntervall.trigger_5);
      SpoolerProcessor processor = new MySpoolerProcessor();
      spooler.setSpoolerProcessor(processor);
      // Sleeps 1,800,000 ms, i.e. 30 minutes, then main returns without stopping either engine.
      Thread.sleep(1800000);
   }

}
