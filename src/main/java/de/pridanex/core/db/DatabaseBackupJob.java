/*
 * Runs pg_dump as a child process with the host, port, user and database of the
 * DatabaseConfiguration, and gives the password through PGPASSWORD rather than on the command
 * line. Output and errors are merged and read fully before waiting, and a non-zero exit fails the
 * job with that output as its message.
 */
package de.pridanex.core.db;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionException;

import de.pridanex.api.cron.StaticJob;
import de.pridanex.api.cron.StaticJobExecutionContext;
import de.pridanex.core.ServerContext;
import de.pridanex.core.utils.Utils;

/**
 * Weekly backup: pg_dump of the database in use into <repository>/backup/db/<database>-<time>.sql. pg_dump is
 * taken from the managed PostgreSQL's binaries, else from the setting db.backup.pg_dump (default: from the PATH).
 */
public class DatabaseBackupJob implements StaticJob {

	private static final Logger logger = Logger.getLogger(DatabaseBackupJob.class);

	@Override
	public void execute(StaticJobExecutionContext context) throws JobExecutionException {

		ServerContext serverContext = ServerContext.getSingleInstance();
		DatabaseConfiguration conf = serverContext.getDatabaseEngine().getDatabaseConfiguration();
		File dir = new File(serverContext.getRepositoryDir(), "backup/db");
		// Second precision in the name keeps runs apart; a run at 14:05:09 ends in -140509.sql.
		File target = new File(dir, conf.getDatabase() + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".sql");
		try {
			// An existing directory is kept as it is.
			dir.mkdirs();
			PostgresDatabase managed = serverContext.getDatabaseEngine().getManagedDatabase();
			// On Windows the managed binary is pg_dump.exe under the bin folder of the binaries
			// path.
			String pgDump = managed != null ? managed.getBinariesPath().resolve("bin").resolve(Utils.isWindowsOS() ? "pg_dump.exe" : "pg_dump").toString() : serverContext.getServerProperties().getProperty("db.backup.pg_dump", "pg_dump");
			ProcessBuilder pb = new ProcessBuilder(pgDump,
					"-h", conf.getHost().replace("//", ""), "-p", conf.getPort(), "-U", conf.getUser(), "-f", target.getPath(), conf.getDatabase());
			// A null password is passed as an empty one.
			pb.environment().put("PGPASSWORD", conf.getPass() == null ? "" : conf.getPass());
			// Merging stderr into stdout lets one read drain both, so the child cannot block on a
			// full error pipe.
			pb.redirectErrorStream(true);
			Process p = pb.start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// Reached only after readAllBytes returns, which happens once the process has closed
			// its output.
			if (p.waitFor() != 0) {
				throw new JobExecutionException("Datenbanksicherung fehlgeschlagen: " + out);
			}
			logger.info("Datenbanksicherung erstellt: " + target);
		} catch (IOException | InterruptedException e) {
			throw new JobExecutionException("Datenbanksicherung fehlgeschlagen", e);
		}
	}
}
