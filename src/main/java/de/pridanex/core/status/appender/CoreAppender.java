/*
 * Reports a daily snapshot of the server to the status engine. It covers disk usage of the
 * repository, the DMS base with its nachtsicherung folder and the managed database cluster, plus
 * versions, memory and thread figures, print service state, plugins, environment variables and
 * system properties. It answers only the EarlyDaily interval; every other interval gets null,
 * which the collector leaves out of the update.
 */
package de.pridanex.core.status.appender;

import de.pridanex.api.status.StatusAppender;
import de.pridanex.core.ServerContext;
import de.pridanex.core.db.DatabaseConfiguration;
import de.pridanex.core.microservices.PrintService;
import de.pridanex.core.plugin.PluginInformation;
import de.pridanex.core.statics.Environment;
import de.fernausoft.commons.JSONUtils;
import de.fernausoft.commons.Version;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CoreAppender implements StatusAppender {

  private static Logger logger = Logger.getLogger(CoreAppender.class);

  // Environment variables and system properties whose names mark a secret are reported without their value.
  private static final Pattern SECRET_NAME = Pattern.compile("(?i).*(pass|pwd|secret|token|credential|key).*|"
          + Environment.$ENV_PRIDANEX_AUTOLOGIN_SUPERUSER);

  private ServerContext context;

  public CoreAppender(final ServerContext context) {
    this.context = context;
  }

  @Override
  public String getName() {
    return "core";
  }

  @Override
  public JSONObject pullStatus(Interval interval) {
    if (interval != Interval.EarlyDaily) {
      return null;
    }

    JSONObject data;

    // Calculate Diskusage

    final Sum sizeRepo = new Sum();
    final Sum sizeBase = new Sum();
    final Sum sizeNachtsicherung = new Sum();
    final Sum sizeDatabaseCluster = new Sum();
    // One try covers all four walks. An IOException, such as a link loop found while following
    // links, stops the remaining walks, while the totals gathered so far are still reported.
    try {
      Path pridanexRepository = context.getRepositoryPath();
      Path kfz3000Base = context.getDmsEngine().getBasePath();
      // Lies inside the DMS base, so its bytes are also counted in dms.base.
      Path kfz3000Nachtsicherung = kfz3000Base.resolve("nachtsicherung");

      try (Stream<Path> walk = Files.walk(pridanexRepository, FileVisitOption.FOLLOW_LINKS)) {
        walk.filter(Files::isRegularFile)
              .forEach(file -> {

        try {
          // A file whose size cannot be read is logged and skipped, and the walk goes on.
          sizeRepo.value += Files.size(file);
        } catch (IOException e) {
          logger.error("Fehler beim Aufsummieren des belegten Speicherplatzes", e);
        }

      });
      }

      try (Stream<Path> walk = Files.walk(kfz3000Base, FileVisitOption.FOLLOW_LINKS)) {
        walk.filter(Files::isRegularFile)
              .forEach(file -> {

        try {
          sizeBase.value += Files.size(file);
        } catch (IOException e) {
          logger.error("Fehler beim Aufsummieren des belegten Speicherplatzes", e);
        }

      });
      }

      if (Files.isDirectory(kfz3000Nachtsicherung)) {
        try (Stream<Path> walk = Files.walk(kfz3000Nachtsicherung, FileVisitOption.FOLLOW_LINKS)) {
          // File.length returns 0 instead of throwing when a file cannot be read, so such files
          // count as zero.
          walk.map(Path::toFile)
                .filter(File::isFile).forEach(f -> sizeNachtsicherung.value += (f.length()));
        }
      }

      if (context.getDatabaseEngine().getManagedDatabase() != null) {
        Path databaseCluster = context.getDatabaseEngine().getManagedDatabase().getClusterPath();
        try (Stream<Path> walk = Files.walk(databaseCluster, FileVisitOption.FOLLOW_LINKS)) {
          walk.map(Path::toFile)
                .filter(File::isFile).forEach(f -> sizeDatabaseCluster.value += (f.length()));
        }
      }
    } catch (IOException | RuntimeException e) {
      logger.error("Fehler beim Aufsummieren des belegten Speicherplatzes", e);
    }

    data = new JSONObject();

    // Versions
    {
      JSONObject versionData = new JSONObject();
      versionData.put("api.build", ServerContext.API_BUILD);
      versionData.put("api.version", ServerContext.API_VERSION);
      versionData.put("core.build", ServerContext.BUILD);
      versionData.put("core.version", ServerContext.VERSION);
      versionData.put("java.version", System.getProperty("java.version"));

      // When the variable is unset the value is null, and org.json's put then drops the key
      // instead of writing null.
      versionData.put("starter.name", System.getenv("SERVERSTARTER"));
      versionData.put("starter.version", System.getenv("SERVERSTARTER_VERSION"));

      DatabaseConfiguration databaseConfiguration = context.getDatabaseEngine()
              .getDatabaseConfiguration();
      versionData.put("db.type", databaseConfiguration.getDatabaseDialect());
      JSONUtils.putValueOrNull(versionData, "db.version", context.getDatabaseEngine()
              .getDatabaseVersion());
      data.put("versions", versionData);
    }

    // Listing sizes
    {
      JSONObject sizes = new JSONObject();
      sizes.put("pridanex.repository", sizeRepo.value);
      sizes.put("dms.base", sizeBase.value);
      sizes.put("dms.nachtsicherung", sizeNachtsicherung.value);
      // Zero, whether from having no managed database or from counting no bytes, is sent as JSON
      // null.
      if (sizeDatabaseCluster.value != 0) {
        sizes.put("db.cluster", sizeDatabaseCluster.value);
      } else {
        sizes.put("db.cluster", JSONObject.NULL);
      }
      data.put("sizes", sizes);
    }

    // Runtime data
    {
      JSONObject runtimeData = new JSONObject();
      // Heap in use: e.g. 512 MB total and 200 MB free give 312 MB.
      runtimeData.put("ram.used", Runtime.getRuntime().totalMemory()
              - Runtime.getRuntime().freeMemory());
      runtimeData.put("ram.free", Runtime.getRuntime().freeMemory());
      runtimeData.put("ram.max", Runtime.getRuntime().maxMemory());
      runtimeData.put("ram.total", Runtime.getRuntime().totalMemory());
      runtimeData.put("threads.active", Thread.activeCount());
      runtimeData.put("mailserver.queue.size", context.getMailEngine().getMailQueueSize());
      runtimeData.put("server.starttime", context.getServerProperties().getLong("startup"));

      final PrintService ps = PrintService.getInstance();
      Version pdf24Version = ps.getPdf24Version();
      // Both branches write the same three keys; the not-ready reason is filled in only when the
      // printer is not ready.
      if (ps.isPrinterReady()) {
        runtimeData.put("printservice.active", true);
        JSONUtils.putValueOrNull(runtimeData, "printservice.not-ready-reason", null);
        JSONUtils.putValueOrNull(runtimeData, "printservice.pdf24.version", (pdf24Version != null) ? pdf24Version.toString() : null);
      } else {
        runtimeData.put("printservice.active", false);
        JSONUtils.putValueOrNull(runtimeData, "printservice.not-ready-reason", PrintService.getInstance().getPrinterNotReadyReason());
        JSONUtils.putValueOrNull(runtimeData, "printservice.pdf24.version", (pdf24Version != null) ? pdf24Version.toString() : null);
      }
      data.put("runtime", runtimeData);
    }

    // Plugins
    {
      JSONObject plugins = new JSONObject();
      for (PluginInformation pi : context.getPluginEngine().getPluginInformations()) {
        // Plugins are keyed by their configured name, so a later plugin with the same name
        // replaces an earlier one.
        if (pi.getState() == PluginInformation.State.INVALID) {
          continue;
        }

        JSONObject plugin = new JSONObject();
        plugin.put("build", pi.getPluginConfig().getBuild());
        plugin.put("version", pi.getPluginConfig().getVersion());
        plugin.put("package", pi.getPluginConfig().getPackage());
        plugin.put("state", pi.getState().toString());
        plugins.put(pi.getPluginConfig().getName(), plugin);
      }
      data.put("plugins", plugins);
    }

    // Environment
    {
      // Copies every environment variable and, below, every system property; a secret's value is masked.
      JSONObject environmentData = new JSONObject();
      Map<String, String> envs = System.getenv();
      for (String env : envs.keySet()) {
        // matches needs the whole name to match, which the leading and trailing .* allow for: e.g.
        // DB_PASSWORD or API_KEY is sent as ***, while PATH keeps its value.
        environmentData.put(env, SECRET_NAME.matcher(env).matches() ? "***" : envs.get(env));
      }
      data.put("environment", environmentData);
    }

    // System Properties
    {
      JSONObject properties = new JSONObject();
      Properties prop = System.getProperties();
      for (Object key : prop.keySet()) {
        // System properties go through the same mask, keyed by each key's toString.
        properties.put(key.toString(), SECRET_NAME.matcher(key.toString()).matches() ? "***" : prop.getProperty(key.toString()));
      }
      data.put("properties", properties);
    }

    return data;
  }

}
