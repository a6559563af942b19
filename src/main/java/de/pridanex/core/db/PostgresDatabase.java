/*
 * Runs a PostgreSQL server from a given binaries directory. The constructor checks that pg_ctl,
 * initdb, pg_upgrade, vacuumdb and postgres exist and, on Windows, that postgres can run,
 * installing VC_redist if it cannot; the other methods drive these programs as external processes.
 * Creating a cluster (initdb plus generated pg_hba.conf and postgresql.conf) and migrating one
 * (pg_upgrade, extension updates over JDBC, vacuumdb) both build into a temporary sibling
 * directory, rename it onto the target only at the end, and undo or clean up on failure. The
 * instance keeps shared state: clusterPath is set by setClusterPath, createNewCluster or
 * migrateFrom and must be non-null before startInstance; startInstance records port and sets
 * running, and stopInstance clears running. getDatabaseConfiguration works only while running and
 * reports the port the server was actually started with.
 */
package de.pridanex.core.db;

import de.pridanex.api.db.DatabaseDialect;
import de.pridanex.core.utils.Utils;
import de.fernausoft.commons.ExecutionResult;
import de.fernausoft.commons.Version;
import de.fernausoft.commons.windows.WindowsUtils;
import de.kfz3000plus.shared.db.DatabaseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Each instance is bound to one binaries directory and, at any moment, one cluster directory;
 * running and port describe the last start or stop this object performed, whichever cluster path
 * that call was given.
 */
public class PostgresDatabase {

  private static Logger logger = Logger.getLogger(PostgresDatabase.class);

  /**
   * 0xC000007B
   */
  private static final long STATUS_INVALID_IMAGE_FORMAT = 3221225595L;

  /**
   * 0xC0000135
   */
  private static final long STATUS_UNABLE_TO_LOCATE_COMPONENT = 3221225781L;

  /**
   * 0x000000FF
   */
  private static final long STATUS_UNKNOWN_255 = 255L;

  /**
   * Der Standard-TCP-Port, mit welchem die Datenbank gestartet werden soll.
   */
  private static final int MANAGED_DB_PORT = 5474;

  /**
   * Die maximale Anzahl an zulässigen Verbindungen zur Datenbank
   */
  private static final int MANAGED_DB_MAX_CONNECTIONS = 100;

  /**
   * Der Datenbank-Name, mit welchem sich die Anwendung bei der Datenbank verbinden wird.
   */
  private static final String MANAGED_DB_NAME = "exampleapp";

  /**
   * Das Passwort, mit welchem sich die Anwendung bei der Datenbank anmelden wird.
   */
  private static final String MANAGED_DB_PASSWORD = "<DB_PASSWORD>";

  /**
   * Der Bezeichner des Datenbankbenutzers, mit welchem sich die Anwendung bei der Datenbank anmelden
   * wird.
   */
  private static final String MANAGED_DB_USERNAME = "exampleapp";

  /**
   * Das Superusers-Passwort der Datenbank.
   */
  private static final String MANAGED_DB_SUPERUSER_PASSWORD = "<DB_SUPERUSER_PASSWORD>";

  /**
   * Der Bezeichner des Datenbank-Superusers
   */
  private static final String MANAGED_DB_SUPERUSER = "postgres";

  /**
   * Die "Postgres-Datenbank" innerhalb von Postgres (postgres also in postgres).
   */
  private static final String MANAGED_DB_POSTGRESS_DB = "postgres";

  /**
   * Die Version
   */
  private Version version;

  /**
   * Pfad zu den PostgresDatabase-Binaries
   */
  private Path binariesPath;

  /**
   * Pfad zum Cluster
   */
  private Path clusterPath;

  /**
   * Merkt sich, ob die Datenbankinstanz gestartet ist
   */
  private boolean running;

  /**
   * Der Port, mit welchem die Datenbank gestartet ist.
   */
  private int port;

  /**
   * Legt den Port fest, mit welchem die Datenbank gestartet werden soll.
   */
  private int confPort = MANAGED_DB_PORT;

  /**
   * Legt die max. Anzahl an Verbindungen fest, mit welchem die Datenbank gestartet werden soll.
   */
  private int confMaxConnections = MANAGED_DB_MAX_CONNECTIONS;

  /**
   * Programm "pg_ctl" Pfad
   */
  private Path pgCtlCommand;

  /**
   * Programm "initdb" Pfad
   */
  private Path initDbCommand;

  /**
   * Programm "pg_upgrade" Pfad
   */
  private Path pgUpgradeCommand;

  /**
   * Programm "vacuumdb" Pfad
   */
  private Path vacuumDbCommand;

  /**
   * Programm "postgres" Pfad
   */
  private Path postgresCommand;

  /**
   * Erstellt eine neue Datenbank
   * 
   * @param version
   *          Version
   * @param binariesPath
   *          Pfad zu den PostgresDatabase-Binaries
   * 
   * @throws DatabaseException
   *           Wenn es ein Problem bei der Initialisierung des Objektes gibt.
   */
  public PostgresDatabase(Version version, Path binariesPath) throws DatabaseException {

    // Every check runs before version and binariesPath are assigned; the binaries directory must
    // contain a bin subdirectory holding all five programs.
    if (!Files.isDirectory(binariesPath)) {
      throw new DatabaseException("Der übergebene Pfad exisitert nicht");
    }

    Path binDir = binariesPath.resolve("bin");
    if (!Files.isDirectory(binDir)) {
      throw new DatabaseException("Der übergebene Pfad scheint nicht korrekt zu sein");
    }

    // The .exe suffix is needed on Windows because the Files.exists check below tests the literal
    // file name.
    if (Utils.isWindowsOS()) {
      pgCtlCommand = binDir.resolve("pg_ctl.exe");
      initDbCommand = binDir.resolve("initdb.exe");
      pgUpgradeCommand = binDir.resolve("pg_upgrade.exe");
      vacuumDbCommand = binDir.resolve("vacuumdb.exe");
      postgresCommand = binDir.resolve("postgres.exe");
    } else {
      pgCtlCommand = binDir.resolve("pg_ctl");
      initDbCommand = binDir.resolve("initdb");
      pgUpgradeCommand = binDir.resolve("pg_upgrade");
      vacuumDbCommand = binDir.resolve("vacuumdb");
      postgresCommand = binDir.resolve("postgres");
    }

    // Only existence is checked here, not whether the files can be executed; the Windows control
    // call below covers that for postgres only.
    List<Path> executables = new ArrayList<Path>();
    executables.add(pgCtlCommand);
    executables.add(initDbCommand);
    executables.add(pgUpgradeCommand);
    executables.add(vacuumDbCommand);
    executables.add(postgresCommand);
    for (Path executable : executables) {
      if (!Files.exists(executable)) {
        throw new DatabaseException(
            String.format("Der übergebene Pfad scheint nicht korrekt zu sein: Das Programm %s konnte nicht gefunden weren",
                executable.getFileName().toString()));
      }
    }

    // Prüfen, ob PostgreSQL auch gestartet werden kann
    if (Utils.isWindowsOS()) {
      // A non-zero result of postgres --version is either repaired by installing VC_redist, for
      // three specific exit codes, or turned into an exception.
      try {
        ExecutionResult result = Utils.executeCommand(postgresCommand.toAbsolutePath().toString(), "--version");
        if (result.getExitCode() == 0) {
          logger.debug(String.format("Der Kontrollaufruf von '%s' war erfolgreich",
              postgresCommand.toAbsolutePath().toString()));
        } else {

          // The int exit code is converted to an unsigned long so it can equal the long constants,
          // two of which exceed Integer.MAX_VALUE; a negative int exit code would never match them
          // directly.
          long exitCode = Utils.interpreteAsUnsignedInt(result.getExitCode());

          if ((exitCode == STATUS_INVALID_IMAGE_FORMAT) || (exitCode == STATUS_UNABLE_TO_LOCATE_COMPONENT)
              || (exitCode == STATUS_UNKNOWN_255)) {

            // details is always overwritten by one of the three branches, because the enclosing
            // condition admits only these codes.
            String details = "Unbekannt";
            if (exitCode == STATUS_INVALID_IMAGE_FORMAT) {
              details = "STATUS_INVALID_IMAGE_FORMAT (0xC000007B)";
            } else if (exitCode == STATUS_UNABLE_TO_LOCATE_COMPONENT) {
              details = "STATUS_UNABLE_TO_LOCATE_COMPONENT (0xC0000135)";
            } else if (exitCode == STATUS_UNKNOWN_255) {
              details = "STATUS_UNKNOWN_255 (0x000000FF)";
            }

            logger
                .warn("Der Kontroll-Aufruf von " + postgresCommand.getFileName().toString() + " lieferte den Exit-Code "
                    + details + ". Installation von vcredist");
            // The installer is looked up directly in binariesPath, next to bin; if it is absent,
            // construction fails instead of continuing with binaries that did not start.
            Path vcredist = binariesPath.resolve("VC_redist.x64.exe");
            if (Files.exists(vcredist)) {
              // /install /quiet /norestart run the redistributable without user interaction and
              // without a reboot; a non-zero exit code aborts construction.
              result = Utils.executeCommand(vcredist.toAbsolutePath().toString(), "/install", "/quiet", "/norestart");

              if (result.getExitCode() != 0) {
                throw new DatabaseException(
                    String.format(
                        "Fehler beim Prüfen der Datenbank-Binaries: Die Installation von vcredist konnte nicht erfolgreich durchgeführt werden. Der Exit-Code lautete %d",
                        Utils.interpreteAsUnsignedInt(result.getExitCode())));
              } else {
                logger.info("Installation von vcredist wurde erfolgreich abgeschlossen. Versuche erneuten Kontrollaufruf");
              }

              // The control call is repeated exactly once after the installation; a second failure
              // is final, with no further retry.
              result = Utils.executeCommand(postgresCommand.toAbsolutePath().toString(), "--version");
              if (result.getExitCode() != 0) {
                throw new DatabaseException(
                    String.format(
                        "Fehler beim Prüfen der Datenbank-Binaries: Der Kontrrollaufruf nach der Installation von vcredist war nicht erfolgreich. Exit-Code lautete %d",
                        Utils.interpreteAsUnsignedInt(result.getExitCode())));
              } else {
                logger.info("Erneuter Kontrollaufruf nach Installation von vcredist war erfolgreich.");
              }

            } else {
              throw new DatabaseException(
                  String.format(
                      "Fehler beim Prüfen der Datenbank-Binaries: Das Programm %s konnte nicht gefunden weren",
                      vcredist.getFileName().toString()));
            }

          } else {
            // Any other non-zero exit code fails at once; this message carries the raw signed exit
            // code and the merged process output.
            throw new DatabaseException(
                String
                    .format(
                        "Fehler beim Prüfen der Datenbank-Binaries: Das Ausführen von postgres war nicht erfolgreich. Exit-Code: %d, Fehlernachricht: %s ",
                        result.getExitCode(),
                        result.getMergedOut()));
          }
        }
      } catch (IOException e) {
        // An IOException from starting either process is wrapped, so callers only ever see
        // DatabaseException.
        throw new DatabaseException("Fehler beim Prüfen der Datenbank-Binaries", e);
      }
    }

    this.version = version;
    this.binariesPath = binariesPath;
  }

  /**
   * Gibt die Version der Datenbank zurück
   * 
   * @return Version
   */
  public Version getVersion() {
    return version;
  }

  /**
   * Gibt den Pfad zum "postgres" Binary zurück
   * 
   * @return Pfad
   */
  public Path getPostgresCommand() {
    return postgresCommand;
  }

  /**
   * Legt den Port fest, mit welchem die Datenbank gestartet werden soll.
   * 
   * @param confPort
   *          Port
   */
  public void setConfPort(int confPort) {
    // Affects only a postgresql.conf written afterwards and the port used by the public
    // startInstance(); a running server keeps its port. Defaults to MANAGED_DB_PORT.
    this.confPort = confPort;
  }

  /**
   * Legt die max. Anzahl an Verbindungen fest, mit welchem die Datenbank gestartet werden soll.
   * 
   * @param confMaxConnections
   *          max. Anzahl an Verbindungen
   */
  public void setConfMaxConnections(int confMaxConnections) {
    // Takes effect in the postgresql.conf written by the next createNewCluster or public
    // startInstance call; defaults to MANAGED_DB_MAX_CONNECTIONS.
    this.confMaxConnections = confMaxConnections;
  }

  /**
   * Der Port, mit welchem die Datenbank gestartet ist.
   * 
   * @return Port
   */
  public int getPort() {
    // Returns the port of the last successful start: an ephemeral port during setup or migration,
    // confPort after the public startInstance, and 0 before any start. It keeps its value after a
    // stop.
    return port;
  }

  /**
   * @return the binariesPath
   */
  public Path getBinariesPath() {
    return binariesPath;
  }

  /**
   * @return the clusterPath
   */
  public Path getClusterPath() {
    // null until setClusterPath, createNewCluster or migrateFrom assigns it.
    return clusterPath;
  }

  /**
   * Definiert den Pfad zum Cluster
   * 
   * @param clusterPath
   *          Pfad zum Cluster
   */
  public void setClusterPath(Path clusterPath) {
    // No existence check happens here; startInstance verifies the directory when it is used.
    this.clusterPath = clusterPath;
  }

  /**
   * @param version
   *          the version to set
   */
  void setVersion(Version version) {
    this.version = version;
  }

  /**
   * @param binariesPath
   *          the binariesPath to set
   */
  void setBinariesPath(Path binariesPath) {
    // Only the field changes; the program paths set in the constructor still point into the bin
    // directory given there.
    this.binariesPath = binariesPath;
  }

  /**
   * Migriert einen Cluster von einer älteren Version in diese Version. Vor der Migration muss der zu
   * migrierende Cluster beendet sein. Dieser Erzeugt sich nach der Migration einen Cluster mit dem im
   * Parameter "targetClusterPath" angegebenen Namen. <br/>
   * <br/>
   * Nach der Migration ist der Cluster nicht gestartet.
   * 
   * @param dbOld
   *          Alte Datenbank
   * 
   * @param targetClusterPath
   *          Zielpfad des neuen Clusters
   * 
   * @param deleteOldCluster
   *          Soll der alte Cluster gelöscht werden?
   * 
   * @throws DatabaseException
   *           wenn es ein Problem gibt
   */
  public void migrateFrom(PostgresDatabase dbOld, Path targetClusterPath, boolean deleteOldCluster)
      throws DatabaseException {

    // Requires version.isNewer(dbOld.getVersion()) to hold, so migration only runs from the older
    // object's cluster into this object's binaries.
    if (!version.isNewer(dbOld.getVersion())) {
      throw new DatabaseException(
          String.format(
              "Fehler beim Migrieren des Clusters: Diese Datenbank ist nicht neuer als die angegebene Datenbank (wir: %s, dbOld: %s)",
              version, dbOld.getVersion()));
    }

    // The target must not exist, because the final step renames the temporary cluster onto it
    // atomically.
    if (Files.exists(targetClusterPath)) {
      throw new DatabaseException(
          String
              .format(
                  "Fehler beim Migrieren des Clusters: Der angegebene Zielpfad für den neuen Cluster existiert bereits: %s",
                  targetClusterPath.toAbsolutePath().toString()));
    }

    // Both start as the old cluster's path. oldClusterPathTmp changes only if the old cluster is
    // renamed below, and oldClusterPathOriginal is kept so it can be renamed back after a failure.
    Path oldClusterPathTmp = dbOld.getClusterPath();
    Path oldClusterPathOriginal = dbOld.getClusterPath();
    // migrationSuccessful decides in the outer finally whether the old cluster is deleted or
    // restored; it becomes true only after the final rename.
    boolean migrationSuccessful = false;
    // Stays false if clearing a leftover .migrate directory fails, so the failure path then does
    // not try to delete it again; from that point on, any failure removes newClusterPathTmp.
    boolean newClusterPathChecked = false;
    Path newClusterPathTmp = null;

    // With deleteOldCluster the old cluster is first renamed to name.tomigrate, e.g. /data/pg12 to
    // /data/pg12.tomigrate; pg_upgrade then reads the renamed directory, which is deleted on
    // success and renamed back on failure.
    if (deleteOldCluster) {
      // Den alten Cluster vor der Migration umbenennen
      oldClusterPathTmp = oldClusterPathTmp.getParent().resolve(oldClusterPathTmp.getFileName().toString() + ".tomigrate");

      // A failed rename throws before the try/finally below is entered, so there is nothing to
      // undo yet.
      try {
        Utils.moveFile(oldClusterPathOriginal, oldClusterPathTmp, StandardCopyOption.ATOMIC_MOVE);

      } catch (IOException e) {
        throw new DatabaseException(
            "Fehler beim Migrieren des Clusters: Der zu migrierende Cluster konnte vor der Migration nicht umbenannt werden", e);
      }
    }

    try {

      // The new cluster is built in a .migrate sibling of the target, e.g. /data/pg16 becomes
      // /data/pg16.migrate, and is renamed to the target only at the end.
      newClusterPathTmp = targetClusterPath.getParent().resolve(targetClusterPath.getFileName().toString() + ".migrate");
      if (Files.exists(newClusterPathTmp)) {
        logger.warn(String.format(
            "Es scheint schon einmal versucht worden zu sein einen neuen Cluster nach '%s' zu Migrieren. "
                + "Bereinige temporäre Dateien",
            targetClusterPath.toAbsolutePath().toString()));
        try {
          FileUtils.deleteDirectory(newClusterPathTmp.toFile());

        } catch (IOException e) {
          throw new DatabaseException(
              "Fehler beim Migrieren des Clusters: Das Löschen vormals angelegter temporärer Dateien schlug fehl", e);
        }
      }
      newClusterPathChecked = true;

      // Besides building the cluster, createNewCluster sets this.clusterPath to newClusterPathTmp,
      // and the lines below read that value as clusterPath; pg_upgrade expects a freshly
      // initialised new cluster without user databases.
      try {
        // Hier nur den Postgres-Superuser anlegen
        createNewCluster(newClusterPathTmp, true);

      } catch (DatabaseException e) {
        throw new DatabaseException("Fehler beim Migrieren des Clusters: Das Erstellen des neuen Ziel-Clusters schlug fehl", e);
      }

      // dbNewHba lies in clusterPath, which at this point equals newClusterPathTmp because of the
      // createNewCluster call above.
      Path dbOldHba = oldClusterPathTmp.resolve("pg_hba.conf");
      Path dbNewHba = clusterPath.resolve("pg_hba.conf");
      Path dbOldHbaTemp = oldClusterPathTmp.resolve("pg_hba.conf.migrate");
      Path dbNewHbaTemp = clusterPath.resolve("pg_hba.conf.migrate");

      // Alle Verbindungen außer der lokale sperren
      try {
        // Dateien verschieben
        Utils.moveFile(dbOldHba, dbOldHbaTemp, StandardCopyOption.ATOMIC_MOVE);
        // Both clusters' originals are parked as pg_hba.conf.migrate and replaced by files
        // trusting only loopback connections, so pg_upgrade and vacuumdb can connect as the
        // superuser without supplying a password; the finally block below moves the originals
        // back.
        Utils.moveFile(dbNewHba, dbNewHbaTemp, StandardCopyOption.ATOMIC_MOVE);

        StringBuilder buf = new StringBuilder();

        // trust accepts any connection from these addresses without a password check, for every
        // database and role.
        buf.append("host all all 127.0.0.1/32 trust");
        buf.append("\r\n");

        buf.append("host all all ::1/128 trust");
        buf.append("\r\n");

        // Both files are written only after both moves have succeeded, so the original files are
        // never overwritten.
        Utils.writeStringToPath(dbOldHba, buf.toString(), Charset.defaultCharset());
        Utils.writeStringToPath(dbNewHba, buf.toString(), Charset.defaultCharset());

      } catch (IOException e) {
        throw new DatabaseException(
            "Fehler beim Migrieren des Clusters: Die Erstellung von temporären pg_hba.conf Dateien schlug fehl", e);
      }

      // The finally of this block restores both pg_hba.conf files and stops a server that is still
      // running, however the steps in between end.
      try {

        logger.debug(String.format("Starte Migration von %s nach %s",
            oldClusterPathTmp.toAbsolutePath().toString(),
            clusterPath.toAbsolutePath().toString()));

        try {
          // -b/-B are the old and new bin directories and -d/-D the old and new data directories;
          // the old data directory is oldClusterPathTmp, possibly renamed above.
          ExecutionResult result =
              Utils.executeCommand(pgUpgradeCommand.toAbsolutePath().toString(),
                  "-b",
                  dbOld.getBinariesPath().resolve("bin").toAbsolutePath().toString(),
                  "-B",
                  binariesPath.resolve("bin").toAbsolutePath().toString(),

                  "-d",
                  oldClusterPathTmp.toAbsolutePath().toString(),
                  "-D",
                  clusterPath.toAbsolutePath().toString(),

                  String.format("--username=%s", MANAGED_DB_SUPERUSER));

          // A non-zero pg_upgrade exit code throws; the merged output carries pg_upgrade's own
          // error text.
          if (result.getExitCode() != 0) {
            throw new DatabaseException(
                String
                    .format(
                        "Fehler beim Migrieren des Clusters: Das Ausführen von pg_upgrade war nicht erfolgreich. Exit-Code: %d, Fehlernachricht: %s ",
                        result.getExitCode(),
                        result.getMergedOut()));
          }

          logger.debug(String.format("Migration der Daten abgeschlossen. Ausgabe von pg_upgrade: %s",
              result.getMergedOut()));

        } catch (IOException e) {
          throw new DatabaseException(
              "Fehler beim Migrieren des Clusters: Die Migration mit pg_upgrade konnte nicht durchgeführt werden", e);
        }

        logger.debug("Ermitteln eines freien Server-Ports");
        // Port 0 lets the OS pick a free ephemeral port, and the socket is closed by
        // try-with-resources before postgres binds that number, so the migration server runs apart
        // from confPort.
        int serverPort = 0;
        try (ServerSocket socket = new ServerSocket(0)) {
          socket.setReuseAddress(true);
          serverPort = socket.getLocalPort();

        } catch (IOException e) {
          throw new DatabaseException(
              "Fehler beim Migrieren des Clusters: Es konnte kein freier Port ermittelt werden", e);
        }

        // Eine Instanz starten
        logger.debug("Starten des Clusters");
        try {
          // createConfigFiles is false so the temporary trust pg_hba.conf stays in effect instead
          // of being replaced by the md5 one.
          startInstance(serverPort, newClusterPathTmp, false);

        } catch (DatabaseException e) {
          throw new DatabaseException("Fehler beim Migrieren des Clusters: Konnte den neu ersten Cluster nicht hoch fahren",
              e);
        }

        // Verbindung zur Instanz mit dem User herstellen, von dem die Aktualisierungen der Extensions
        // vorgenommen werden.
        logger.debug("Herstellen einer Verbindung mit der migrierten Datenbank und aktualisieren der Extensions");

        // in der Standard-Datenbank-Verbindung die Extensions aktualisieren ...
        int count = 0;
        try {

          // Loading the class registers the driver with DriverManager; if the driver is absent,
          // the ClassNotFoundException is turned into a DatabaseException below.
          Class.forName("org.postgresql.Driver");
          StringBuilder jdbcDriverUrl = new StringBuilder("jdbc:postgresql");
          jdbcDriverUrl.append(":");
          jdbcDriverUrl.append("//localhost").append(':').append(String.valueOf(serverPort));
          jdbcDriverUrl.append('/').append(MANAGED_DB_POSTGRESS_DB);
          logger.trace(String.format("JDBC-Connection-URL: %s, username:%s, password:%s",
              jdbcDriverUrl.toString(),
              MANAGED_DB_SUPERUSER,
              "********"));

          // The superuser password is sent, but under the trust pg_hba.conf written above the
          // server does not check it.
          try (Connection c = DriverManager
              .getConnection(jdbcDriverUrl.toString(),
              MANAGED_DB_SUPERUSER,
              MANAGED_DB_SUPERUSER_PASSWORD)) {

            try (Statement stmt = c.createStatement()) {

              // installed_version is not null only for extensions installed in the connected
              // database, and a difference from default_version means the new binaries ship a
              // newer default.
              ResultSet rs =
                  stmt
                      .executeQuery(
                          "select name, default_version, installed_version from pg_available_extensions where installed_version IS NOT NULL and default_version != installed_version");

              while (rs.next()) {
                count++;

                // Columns are read by position in SELECT order, so toVersion is default_version
                // and fromVersion is installed_version.
                int col = 1;
                String name = rs.getString(col++);
                String toVersion = rs.getString(col++);
                String fromVersion = rs.getString(col++);

                logger.debug(String
                    .format("Aktualisiere Extension '%s' von Version %s auf Version %s", name, fromVersion, toVersion));

                // A second Statement is needed because executing another command on stmt would
                // close the ResultSet rs that is still being iterated.
                try (Statement stmt2 = c.createStatement()) {
                  // The name is double-quoted so it is taken as an identifier exactly as stored;
                  // UPDATE without a TO clause moves to the extension's default version.
                  stmt2.executeUpdate("ALTER EXTENSION \"" + name + "\" UPDATE");
                } catch (SQLException e) {
                  // The first failing extension aborts the whole migration; the temporary cluster
                  // holding any extensions already updated is then removed by the outer cleanup.
                  throw new DatabaseException(
                      "Fehler beim Migrieren des Clusters: Konnte die Extension '" + name + "' nicht aktualisieren", e);
                }

              }
            } catch (SQLException e) {
              throw new DatabaseException(
                  "Fehler beim Migrieren des Clusters: Fehler bei der Abfrage der zur Aktualisierung anstehenden Extensions",
                  e);
            }

          } catch (SQLException e) {
            throw new DatabaseException(
                "Fehler beim Migrieren des Clusters: Konnte keine Verbindung mit der gestarteten Datenbankinstanz aufbauen", e);
          }

        } catch (ClassNotFoundException e) {
          throw new DatabaseException(
              "Fehler beim Migrieren des Clusters: Konnte den Datenbanktreiber nicht laden", e);
        }
        if (count == 0) {
          logger.debug("Es gab keine Extensions zu aktualisieren");
        }

        // Vacuum der Datenbank durchführen und die Statisitiken neu erzeugen lassen.
        logger.debug("Statistiken (Vacuumdb) neu berechnen lassen. Dies kann etwas dauern");
        try {
          // --all processes every database and --analyze-in-stages builds optimizer statistics in
          // several passes of increasing detail; the connection goes over TCP to the temporary
          // port and relies on the trust pg_hba.conf.
          ExecutionResult result =
              Utils.executeCommand(vacuumDbCommand.toAbsolutePath().toString(),
                  "-h",
                  "localhost",

                  "-U",
                  MANAGED_DB_SUPERUSER,

                  "-p",
                  String.valueOf(serverPort),

                  "--all",
                  "--analyze-in-stages");

          if (result.getExitCode() != 0) {
            throw new DatabaseException(
                String
                    .format(
                        "Fehler beim Migrieren des Clusters: Das Ausführen von vacuumdb war nicht erfolgreich. Exit-Code: %d, Fehlernachricht: %s ",
                        result.getExitCode(),
                        result.getMergedOut()));
          }

          logger.debug(String.format("Vacuum abgeschlossen. Ausgabe von vacuumdb: %s",
              result.getMergedOut()));

        } catch (IOException e) {
          throw new DatabaseException(
              "Fehler beim Migrieren des Clusters: Das Ausführen von vacuumdb konnte nicht durchgeführt werden", e);
        }

        // Die Instanz beenden
        logger.debug("Beenden des migrierten Clusters");
        try {
          // Stops through the explicit path newClusterPathTmp; success clears running, so the
          // finally block does not try a second time.
          stopInstance(newClusterPathTmp);

        } catch (DatabaseException e) {
          throw new DatabaseException(
              "Fehler beim Migrieren des Clusters: Konnte den Cluster nach der Migration nicht erfolgreich beenden", e);
        }
      } finally {
        // Dateien wieder zurück verschieben
        try {
          // The temporary trust file is deleted first so the move does not meet an existing
          // target; each file is restored in its own try, so one failure does not skip the other.
          Files.delete(dbOldHba);
          Utils.moveFile(dbOldHbaTemp, dbOldHba, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
          logger.error(String.format("Beim Wiederherstellen der ursprünglichen '%s' kam es zu einem Fehler",
              dbOldHba.toAbsolutePath().toString()), e);
        }

        try {
          Files.delete(dbNewHba);
          Utils.moveFile(dbNewHbaTemp, dbNewHba, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
          logger.error(String.format("Beim Wiederherstellen der ursprünglichen '%s' kam es zu einem Fehler",
              dbNewHba.toAbsolutePath().toString()), e);
        }

        // Reached when an exception came after the server was started. stopInstance() uses
        // this.clusterPath, which still names newClusterPathTmp here, and a failure is only logged
        // so the original exception keeps propagating.
        if (isRunning()) {
          logger.warn("Die neue Datenbankinstanz läuft noch. Es wird versucht diese zu beenden");
          try {
            stopInstance();
            logger.info("Datenbankinstanz erfolgreich beendet.");

          } catch (DatabaseException e) {
            logger.error("Die neue Datenbankinstanz ließ sich nicht erolgreich beenden", e);
          }
        }
      }

      // Den neuen Cluster mit dem temporären Namen in den gewünschten Namen umbenennen.
      logger.debug(String.format(
          "Cluster in temporäres Verzeichnis erfolgreich migriert. Umbenennen in Zielverzeichnis '%s'",
          targetClusterPath.toAbsolutePath().toString()));
      try {
        // Runs only if the block above completed; this.clusterPath moves from the temporary
        // directory to the target, and only then is migrationSuccessful set.
        Utils.moveFile(newClusterPathTmp, targetClusterPath, StandardCopyOption.ATOMIC_MOVE);
        this.clusterPath = targetClusterPath;
        migrationSuccessful = true;

      } catch (IOException e) {
        throw new DatabaseException(
            "Fehler beim Migrieren des Clusters: Fehler beim Umbenennen des temporären Verzeichnisnamens in den gewünschten Verzeichnisnamen",
            e);
      }

    } finally {
      // Without deleteOldCluster the old cluster was never moved, so it stays untouched on success
      // and on failure.
      if (migrationSuccessful) {
        // Alten und nun nicht mehr benötigten Cluster löschen ...
        if (deleteOldCluster) {
          try {
            FileUtils.deleteDirectory(oldClusterPathTmp.toFile());
          } catch (IOException e) {
            logger.error(String.format(
                "Fehler nach der erfolgreichen Migration des Clusters: Der alte Cluster %s konnte nicht gelöscht werden",
                oldClusterPathTmp.toAbsolutePath().toString()), e);
          }
        }
      } else {

        // Den alten Cluster wieder seinen ursprünglichen Namen zurück geben (Rückgängigmachen des Umbennens des alten
        // Cluster)
        if (deleteOldCluster) {
          // If this rename back fails, the old data remain under the .tomigrate name; the error is
          // only logged at FATAL level, so the original exception still propagates.
          try {
            Utils.moveFile(oldClusterPathTmp, oldClusterPathOriginal, StandardCopyOption.ATOMIC_MOVE);
          } catch (IOException e) {
            logger
                .fatal(
                    String
                        .format(
                            "Fehler nach der fehlgeschlagenen Migration des Clusters: Der zu migrierende Cluster '%s' konnte nach der fehlgeschlagenen Migration nicht mehr in seinen ursprünglichen Namen '%s' von vor der Migration zurück gesetzt werden",
                            oldClusterPathTmp.toAbsolutePath().toString(), oldClusterPathOriginal.toAbsolutePath().toString()),
                    e);
          }
        }

        // Removes the temporary .migrate cluster after any failure past the leftover check,
        // including a failure of the final rename.
        if (newClusterPathChecked) {
          // Bei fehlgeschlagener Migration sollen temporäre Dateien entfernt werden
          try {
            logger.warn("Bereinigen von temporären Dateien nach fehlgeschlagener Migration");
            FileUtils.deleteDirectory(newClusterPathTmp.toFile());
            logger.info("Bereinigung erfolgreich abgeschlossen");
          } catch (IOException e) {
            logger.warn(String.format(
                "Fehler nach der fehlgeschlagenen Migration des Clusters: Der für die Migration temporär angelegter Cluster %s konnte nicht bereinigt werden",
                newClusterPathTmp.toAbsolutePath().toString()), e);
          }
        }
      }
    }
  }

  /**
   * Erzeugt einen Datenbank-Cluster für die Anwendung
   * 
   * @param clusterPath
   *          Cluster Pfad
   * 
   * @throws DatabaseException
   *           wenn ein Problem in der Anwendung vorliegt
   */
  void createNewCluster(Path clusterPath) throws DatabaseException {

    // Full setup: the application role and database are created in addition to the superuser.
    createNewCluster(clusterPath, false);
  }

  /**
   * Erzeugt einen Datenbank-Cluster für die Anwendung
   * 
   * @param clusterPath
   *          Cluster Pfad
   * 
   * @param onlyPostgresUser
   *          Nur den Super-User "postgres" anlegen. Dies ist für Migrationen von Clustern.
   * 
   * @throws DatabaseException
   *           wenn ein Problem in der Anwendung vorliegt
   */
  private void createNewCluster(Path clusterPath, boolean onlyPostgresUser) throws DatabaseException {

    // The cluster is built in a .tmp sibling and moved to clusterPath only as the last step, e.g.
    // when called from migrateFrom, /data/pg16.migrate is built in /data/pg16.migrate.tmp.
    if (Files.exists(clusterPath)) {
      throw new DatabaseException(String
          .format("Fehler beim einrichten des Clusters: Das Zielverzeichnis '%s' für den neuen Cluster existiert bereits",
              clusterPath.toAbsolutePath().toString()));
    }

    Path clusterPathTmp = clusterPath.getParent().resolve(clusterPath.getFileName().toString() + ".tmp");
    // A leftover .tmp directory from an interrupted earlier run is deleted, because initdb needs a
    // target directory that is absent or empty.
    if (Files.exists(clusterPathTmp)) {
      logger.warn(String.format(
          "Es scheint schon einmal versucht worden zu sein den Cluster '%s' zu erstellen. Bereinige temporäre Dateien",
          clusterPath.toAbsolutePath().toString()));
      try {
        FileUtils.deleteDirectory(clusterPathTmp.toFile());

      } catch (IOException e) {
        throw new DatabaseException(
            "Fehler beim einrichten des Clusters: Das löschen vormals angelegter temporärer Dateien schlug fehl", e);
      }
    }

    Path pgpass = null;

    logger.debug(String.format("Anlage eines neuen leeren Clusters in %s", clusterPath.toAbsolutePath().toString()));

    // Den Cluster mit initdb anlegen, das Superuser-Passwort wird über eine temporäre Datei übergeben
    try {
      // The superuser password reaches initdb through --pwfile, so it is not part of the command
      // line; the finally block deletes the file whether initdb succeeds or fails.
      pgpass = Files.createTempFile("pgpass", ".txt");
      Utils.writeStringToPath(pgpass, MANAGED_DB_SUPERUSER_PASSWORD, Charset.forName("UTF8"));

      // --auth=md5 and --auth-host=md5 shape the pg_hba.conf that initdb writes, which
      // createHbaFile replaces below; --encoding=UTF8 fixes the encoding of the cluster.
      ExecutionResult result =
          Utils.executeCommand(initDbCommand.toAbsolutePath().toString(), "-D", clusterPathTmp.toAbsolutePath().toString(),
              "--auth=md5",
              "--auth-host=md5",
              "--encoding=UTF8",
              String.format("--username=%s", MANAGED_DB_SUPERUSER),
              String.format("--pwfile=%s", pgpass.toAbsolutePath().toString()));

      if (result.getExitCode() != 0) {
        throw new DatabaseException(
            String
                .format(
                    "Fehler beim einrichten des Clusters: Das Ausführen von initdb war nicht erfolgreich. Exit-Code: %d, Fehlernachricht: %s ",
                    result.getExitCode(),
                    result.getMergedOut()));
      }
    } catch (IOException e) {
      throw new DatabaseException("Fehler bei der Anlage eines neuen Clusters", e);

    } finally {
      // Passwort-Datei löschen
      try {
        Files.delete(pgpass);

      } catch (IOException e) {
        logger.error("Konnte die temporäre Datei " + pgpass.toAbsolutePath().toString() + " nicht löschen", e);
      }
    }

    // A permission problem is only logged, so cluster creation continues even when icacls fails;
    // on non-Windows systems the check makes no changes.
    try {
      logger.debug("Prüfe Dateiberechtigungen für den Cluster");
      if (checkAndFixFilesSystemRights(clusterPathTmp, false)) {
        logger.debug("Die Dateiberechtigungen für den Cluster sind korrekt");

      } else {
        logger.debug("Die Dateiberechtigungen für den Cluster wurden erfolgreich korrigiert");
      }
    } catch (IOException e) {
      logger.error("Fehler bei der Prüfung/Korrektur der Dateiberechtigungen auf den neuen Cluster", e);
    }

    // Both generated files overwrite those from initdb; postgresql.conf takes confPort and
    // confMaxConnections as they are at this moment.
    createHbaFile(clusterPathTmp);
    createPostgresConfiguration(clusterPathTmp);

    // With onlyPostgresUser the cluster is not started here, because migrateFrom runs pg_upgrade
    // on it first and starts it afterwards.
    if (!onlyPostgresUser) {
      logger.debug("Ermitteln eines freien Server-Ports");
      int serverPort = 0;
      try (ServerSocket socket = new ServerSocket(0)) {
        socket.setReuseAddress(true);
        serverPort = socket.getLocalPort();
      } catch (IOException e) {
        throw new DatabaseException("Fehler beim einrichten des Clusters: Es konnte kein freier Port ermittelt werden", e);
      }

      // Eine Instanz starten
      logger.debug("Starten des Clusters");
      try {
        // createConfigFiles is false because both files were just written for clusterPathTmp; this
        // start sets running and port for the temporary server.
        startInstance(serverPort, clusterPathTmp, false);

      } catch (DatabaseException e) {
        throw new DatabaseException("Fehler beim einrichten des Clusters: Konnte den neu ersten Cluster nicht hoch fahren",
            e);
      }

      // Verbindung zur Instanz mit dem User postgres herstellen
      logger.debug("Herstellen einer ersten Verbindung mit der Datenbank und Einrichtung des Datenbankbenutzers");
      try {

        Class.forName("org.postgresql.Driver");
        StringBuilder jdbcDriverUrl = new StringBuilder("jdbc:postgresql");
        jdbcDriverUrl.append(":");
        jdbcDriverUrl.append("//localhost").append(':').append(String.valueOf(serverPort));
        jdbcDriverUrl.append('/').append(MANAGED_DB_POSTGRESS_DB);
        logger.trace(String.format("JDBC-Connection-URL: %s, username:%s, password:%s",
            jdbcDriverUrl.toString(),
            MANAGED_DB_SUPERUSER,
            "********"));

        try (Connection c = DriverManager
            .getConnection(jdbcDriverUrl.toString(),
            MANAGED_DB_SUPERUSER,
            MANAGED_DB_SUPERUSER_PASSWORD)) {

          try (Statement stmt = c.createStatement()) {
            // Role and database names are formatted into the SQL unquoted and the password inside
            // single quotes, so these constants must stay plain identifiers and the password must
            // not contain a single quote.
            stmt.executeUpdate(String.format("CREATE ROLE %s WITH LOGIN PASSWORD '%s' CREATEDB",
                MANAGED_DB_USERNAME,
                MANAGED_DB_PASSWORD));
          }

          try (Statement stmt = c.createStatement()) {
            // CREATE DATABASE runs as its own statement, since PostgreSQL refuses it inside a
            // transaction block; JDBC connections autocommit by default.
            stmt.executeUpdate(String.format("CREATE DATABASE %s OWNER %s;", MANAGED_DB_NAME, MANAGED_DB_USERNAME));
          }
        }
      } catch (ClassNotFoundException | SQLException e) {
        // The server is stopped before rethrowing so no process keeps the temporary directory
        // busy; the .tmp directory itself is left behind and cleared by the next attempt.
        try {
          stopInstance(clusterPathTmp);
        } catch (DatabaseException e2) {
          logger.error("Die neue Datenbankinstanz ließ sich nicht erolgreich beenden", e2);
        }
        throw new DatabaseException(
            "Fehler beim einrichten des Clusters: Konnte keine Verbindung mit der gestarteten Datenbankinstanz aufbauen", e);
      }

      logger.debug("Beenden des Clusters");
      try {
        // A failed stop aborts before the rename, so a cluster that is still running is never
        // moved.
        stopInstance(clusterPathTmp);

      } catch (DatabaseException e) {
        throw new DatabaseException(
            "Fehler beim einrichten des Clusters: Konnte den Cluster nach der Einrihtung nicht erfolgreich beenden", e);
      }
    }

    logger.debug(String.format("Cluster im temporären Verzeichnis erfolgreich eingerichet. Umbenennen in Zielverzeichnis '%s'",
        clusterPath.toAbsolutePath().toString()));
    try {
      // Only after the atomic rename does this.clusterPath name the new cluster; a failed rename
      // leaves the field unchanged.
      Utils.moveFile(clusterPathTmp, clusterPath, StandardCopyOption.ATOMIC_MOVE);
      this.clusterPath = clusterPath;
    } catch (IOException e) {
      throw new DatabaseException(
          "Fehler beim Umbenennen des temporären Verzeichnisnamens in den gewünschten Verzeichnisnamen", e);
    }
  }

  /**
   * Erstellt die Datei "postgresql.conf" im Cluster
   * 
   * @param path
   *          Pfad des Clusters
   * 
   * @throws DatabaseException
   *           wenn es ein Problem gibt
   */
  private void createPostgresConfiguration(Path path) throws DatabaseException {

    // The file is written in the platform's default charset with CRLF line ends on every operating
    // system.
    Path postgresFile = path.resolve("postgresql.conf");
    logger.debug(String.format("Anlage der Datei %s", postgresFile.toAbsolutePath().toString()));
    try {
      StringBuilder buf = new StringBuilder();

      // '*' listens on all interfaces; which clients are admitted is decided by the pg_hba.conf
      // from createHbaFile.
      buf.append("listen_addresses = '*'");
      buf.append("\r\n");
      // confPort is written here, but startInstance always passes -p on the command line, and that
      // value takes precedence over the file.
      buf.append(String.format("port = %d", confPort));
      buf.append("\r\n");
      buf.append(String.format("max_connections = %d", confMaxConnections));
      buf.append("\r\n");
      buf.append("shared_buffers = 128MB");
      buf.append("\r\n");

      buf.append("log_destination = 'stderr'");
      buf.append("\r\n");

      buf.append("logging_collector = on");
      buf.append("\r\n");

      buf.append("log_line_prefix = '%t '");
      buf.append("\r\n");

      buf.append("log_timezone = 'Europe/Berlin'");
      buf.append("\r\n");

      buf.append("datestyle = 'iso, dmy'");
      buf.append("\r\n");

      buf.append("timezone = 'Europe/Berlin'");
      buf.append("\r\n");

      buf.append("default_text_search_config = 'pg_catalog.german'");
      buf.append("\r\n");

      // The lc_ values must name locales that are installed on the host.
      if (Utils.isWindowsOS()) {
        buf.append("dynamic_shared_memory_type = windows");
        buf.append("\r\n");
        buf.append("lc_messages = 'German_Germany.1252'");
        buf.append("\r\n");
        buf.append("lc_monetary = 'German_Germany.1252'");
        buf.append("\r\n");
        buf.append("lc_numeric = 'German_Germany.1252'");
        buf.append("\r\n");
        buf.append("lc_time = 'German_Germany.1252'");
        buf.append("\r\n");
      } else {
        // An empty unix_socket_directories disables Unix-domain sockets, so clients reach the
        // server only over TCP; vacuumdb is therefore called with -h localhost.
        buf.append("unix_socket_directories = ''");
        buf.append("\r\n");
        buf.append("dynamic_shared_memory_type = posix");
        buf.append("\r\n");
        buf.append("lc_messages = 'de_DE.UTF-8'");
        buf.append("\r\n");
        buf.append("lc_monetary = 'de_DE.UTF-8'");
        buf.append("\r\n");
        buf.append("lc_numeric = 'de_DE.UTF-8'");
        buf.append("\r\n");
        buf.append("lc_time = 'de_DE.UTF-8'");
        buf.append("\r\n");
      }

      Utils.writeStringToPath(postgresFile, buf.toString(), Charset.defaultCharset());

    } catch (IOException e) {
      throw new DatabaseException("Fehler bei der Erstellung der postgres.conf Datei", e);
    }
  }

  /**
   * Erstellt die Datei "pg_hba.conf" im Cluster
   * 
   * @param path
   *          Pfad des Clusters
   * 
   * @throws DatabaseException
   *           wenn es ein Problem gibt
   */
  private void createHbaFile(Path path) throws DatabaseException {

    // pg_hba.conf is replaced on every call, and the public startInstance() calls this on each
    // start, so manual edits to the file do not survive a start.
    Path hbaFile = path.resolve("pg_hba.conf");
    logger.debug(String.format("Anlage der Datei %s", hbaFile.toAbsolutePath().toString()));
    try {
      StringBuilder buf = new StringBuilder();

      // Access from localhost was users authorized by an md5 pw ...
      buf.append("host all all 127.0.0.1/32 md5");
      buf.append("\r\n");
      buf.append("host all all ::1/128 md5");
      buf.append("\r\n");

      // Zugriff für den Anwendungsbenutzer aus dem eigenen Subnetz
      buf.append("host all exampleapp samenet md5");
      // The literal role name must match MANAGED_DB_USERNAME, since this line is the only one
      // admitting connections from outside the host; samenet covers every subnet the server is
      // directly attached to.
      buf.append("\r\n");

      Utils.writeStringToPath(hbaFile, buf.toString(), Charset.defaultCharset());

    } catch (IOException e) {
      throw new DatabaseException("Fehler bei der Erstellung der pg_hba.conf Datei", e);
    }
  }

  /**
   * Geht alle Dateien/Verzeichnisse rekursiv durch und setzt die Rechte korrekt (nur vollzugriff für den
   * aktuellen Nutzer + SYSTEM-User)
   * 
   * @param path
   *          Pfad
   * @param warnOnFixes
   *          Wenn diese Option "true" ist, wird die Aktion im Loggout Level WARN geloggt, ansonsten nur als
   *          DEBUG Lognachricht.
   * 
   * @throws IOException
   *           wenn ein IO-Fehler auftritt
   * 
   * @return true wenn es keine Anlass zu Ändeungen in den Berechtigungen sah
   */
  private boolean checkAndFixFilesSystemRights(Path path, boolean warnOnFixes) throws IOException {

    // Reads the ACL of the top directory with icacls, and if inherited entries exist it turns
    // inheritance off and rereads. It then grants full control to the current user (unless running
    // as SYSTEM) and to SYSTEM, and removes every other explicit entry; grants and removals apply
    // recursively with /T. The result is !modified, so true means nothing had to change.
    boolean modified = false;
    if (Utils.isWindowsOS()) {
      try {
        // The listing is decoded with the IBM850 code page; only the icacls calls whose output is
        // parsed pass a charset, while the others are judged by exit code.
        ExecutionResult result = Utils.executeCommand(Charset.forName("IBM850"), "cmd", "/c", "icacls", path.toAbsolutePath()
            .toString());

        if (result.getExitCode() != 0) {
          throw new IOException(String
              .format(
                  "Fehler bei der Abfrage der aktuellen Dateiberechtigungen: Das Ausführen von icacls war nicht erfolgreich. "
                      + "Exit-Code: %d, Fehlernachricht: %s ",
                  result.getExitCode(),
                  result.getMergedOut()));
        }

        String resultList = result.getOutputString();
        // icacls prints the path before the first entry and pads later entries with spaces to the
        // same width, so cutting path length + 1 characters leaves the entry; e.g. for C:\db the
        // prefix is 6 and "C:\db BUILTIN\Users:(RX)" becomes "BUILTIN\Users:(RX)".
        int prefixLEngth = path.toAbsolutePath().toString().length() + 1;
        Set<String> grantedRights = new HashSet<String>();
        boolean inheritanceEnabled = false;
        try (BufferedReader in = new BufferedReader(new StringReader(resultList))) {
          String user = null;
          while ((user = in.readLine()) != null) {
            // The entries end at the first empty line, after which icacls prints a summary that
            // must not be parsed.
            if (user.length() == 0) {
              break;
            }

            user = user.substring(prefixLEngth);
            // One inherited entry is enough to switch inheritance off; the loop stops early
            // because the list is rebuilt after the change.
            if (user.contains("(I)")) {
              inheritanceEnabled = true;
              break;
            } else {
              // Everything before the first colon is the account name, e.g. BUILTIN\Users from
              // BUILTIN\Users:(RX).
              user = user.substring(0, user.indexOf(":"));
              grantedRights.add(user);
            }
          }
        }

        if (inheritanceEnabled) {
          Level level = (warnOnFixes) ? Level.WARN : Level.DEBUG;
          logger.log(level, String.format("Deaktiviere Vererbung auf dem Pfad %s", path.toAbsolutePath().toString()));
          // /inheritance:d turns the inherited entries into explicit copies instead of dropping
          // them, so the listing must be read again for them to be handled as removable entries.
          result = Utils.executeCommand("cmd", "/c", "icacls", path.toAbsolutePath().toString(), "/inheritance:d", "/q");

          if (result.getExitCode() != 0) {
            throw new IOException(
                String
                    .format(
                        "Fehler beim Korrigieren der Dateiberechtigungen (Deaktivieen der Vererbung): Das Ausführen von icacls war nicht erfolgreich. "
                            + "Exit-Code: %d, Fehlernachricht: %s ",
                        result.getExitCode(),
                        result.getMergedOut()));
          }
          modified = true;

          result = Utils.executeCommand(Charset.forName("IBM850"), "cmd", "/c", "icacls", path.toAbsolutePath().toString());
          if (result.getExitCode() != 0) {
            throw new IOException(
                String
                    .format(
                        "Fehler bei der Abfrage der aktuellen Dateiberechtigungen: Das Ausführen von icacls war nicht erfolgreich. "
                            + "Exit-Code: %d, Fehlernachricht: %s ",
                        result.getExitCode(),
                        result.getMergedOut()));
          }
          resultList = result.getOutputString();

          // This second parse has no (I) check because inheritance is now off; every entry line
          // goes into a fresh grantedRights.
          grantedRights = new HashSet<String>();
          try (BufferedReader in = new BufferedReader(new StringReader(resultList))) {
            String user = null;
            while ((user = in.readLine()) != null) {
              if (user.length() == 0) {
                break;
              }

              user = user.substring(prefixLEngth);
              user = user.substring(0, user.indexOf(":"));
              grantedRights.add(user);
            }
          }

        }

        // Ermitteln des aktuellen Nutzers:
        if (!WindowsUtils.isSystemUser()) {
          // Matching is a case-insensitive substring test, e.g. PC\User1 matches a current user
          // named user1; only the first matching entry is removed from grantedRights, which keeps
          // it from being revoked below.
          String currentUser = Utils.getUserName();
          boolean addUser = true;
          for (Iterator<String> i = grantedRights.iterator(); i.hasNext();) {

            String user = i.next();
            if (user.toLowerCase().contains(currentUser.toLowerCase())) {
              addUser = false;
              i.remove();
              break;
            }
          }

          if (addUser) {
            Level level = (warnOnFixes) ? Level.WARN : Level.DEBUG;
            logger.log(level, String.format("Füge den User %s mit Vollzugriff auf den Ordner %s hinzu",
                currentUser,
                path.toAbsolutePath().toString()));
            // (OI)(CI)F grants full control inherited by files and subfolders, /T applies it to
            // everything already below the path, and /q suppresses success messages.
            result = Utils.executeCommand("cmd",
                "/c",
                "icacls",
                path.toAbsolutePath().toString(),
                "/grant",
                String.format("%s:(OI)(CI)F", currentUser),
                "/T",
                "/q");
            if (result.getExitCode() != 0) {
              throw new IOException(
                  String
                      .format(
                          "Fehler beim Korrigieren der Dateiberechtigungen (Vollzugriff für aktuellen Benutzer): Das Ausführen von icacls war nicht erfolgreich. "
                              + "Exit-Code: %d, Fehlernachricht: %s ",
                          result.getExitCode(),
                          result.getMergedOut()));
            }
            modified = true;
          }
        }

        String systemUser = WindowsUtils.getNamOfSystemUser();
        {
          // The SYSTEM account's entry is matched and granted the same way as the current user's,
          // but this step runs even when the process itself runs as SYSTEM.
          boolean addUser = true;
          for (Iterator<String> i = grantedRights.iterator(); i.hasNext();) {

            String user = i.next();
            if (user.toLowerCase().contains(systemUser.toLowerCase())) {
              addUser = false;
              i.remove();
              break;
            }
          }

          if (addUser) {
            Level level = (warnOnFixes) ? Level.WARN : Level.DEBUG;
            logger.log(level, String.format("Füge den SYSTEM-User %s mit Vollzugriff auf den Ordner %s hinzu",
                systemUser,
                path.toAbsolutePath().toString()));
            result = Utils.executeCommand("cmd",
                "/c",
                "icacls",
                path.toAbsolutePath().toString(),
                "/grant",
                String.format("%s:(OI)(CI)F", systemUser),
                "/T",
                "/q");
            if (result.getExitCode() != 0) {
              throw new IOException(
                  String
                      .format(
                          "Fehler beim Korrigieren der Dateiberechtigungen (Vollzugriff für SYSTEM): Das Ausführen von icacls war nicht erfolgreich. "
                              + "Exit-Code: %d, Fehlernachricht: %s ",
                          result.getExitCode(),
                          result.getMergedOut()));
            }
            modified = true;
          }
        }

        // Bleibende Access-Rights entsprechend entfernen
        if (grantedRights.size() > 0) {
          // What is left in grantedRights are the entries of all other accounts; each one is
          // revoked recursively below.
          Level level = (warnOnFixes) ? Level.WARN : Level.DEBUG;
          logger.log(
              level,
              String
                  .format(
                      "Es wurden zusätzliche Berechtigungen auf dem Pfad '%s' gefunden, die entfernt "
                          + "werden müssen. Zu entfernende Berechtigungen: %s",
                      path.toAbsolutePath().toString(),
                      Utils.joinArray(",", grantedRights)));

          for (String user : grantedRights) {
            logger.debug(String.format("Entferne Zugriff für User %s", user));
            // /remove:g removes only granted entries for that account; a failure is logged and the
            // loop continues, and modified is set only by removals that succeeded.
            result = Utils.executeCommand("cmd", "/c", "icacls", path.toAbsolutePath().toString(), "/remove:g", user, "/T");
            if (result.getExitCode() != 0) {
              logger
                  .warn(String
                      .format(
                          "Fehler beim Korrigieren der Dateiberechtigungen (Entfernen des Zugriffs für %s): "
                              + "Das Ausführen von icacls war nicht erfolgreich. Exit-Code: %d, Fehlernachricht: %s ",
                          user,
                          result.getExitCode(),
                          result.getMergedOut()));
            } else {
              modified = true;
            }
          }
        }
      } catch (IOException e) {
        throw new IOException(e);
      }

    } else {
      // On other systems nothing is inspected and the method returns true.
      logger.debug("Unter Linux werden keine Dateiberechtigungen geprüft");
    }
    return !modified;
  }

  /**
   * Startet den Cluster.
   * 
   * @throws DatabaseException
   *           Wenn ein Problem besteht
   */
  public void startInstance() throws DatabaseException {

    // Starts the cluster in clusterPath on confPort and first rewrites pg_hba.conf and
    // postgresql.conf from the current settings; throws if no cluster path has been set.
    startInstance(confPort, clusterPath, true);
  }

  /**
   * Stoppt den Cluster
   * 
   * @throws DatabaseException
   *           wenn das Beenden fehlschlägt
   */
  void stopInstance() throws DatabaseException {

    // Stops whichever cluster clusterPath currently names.
    stopInstance(clusterPath);
  }

  /**
   * Liefert die Konfiguration, wie sich auf die Instanz verbunden werden kann
   * 
   * @return Konfiguration für die Verbindung
   * 
   * @throws IllegalStateException
   *           wenn die Datenbank nicht gestartet ist
   */
  DatabaseConfiguration getDatabaseConfiguration() throws IllegalStateException {

    // The configuration carries the port the server really started on, not confPort, and the
    // application credentials rather than the superuser's.
    if (!running) {
      throw new IllegalStateException("Die Datenbank läuft nicht");
    }
    DatabaseConfiguration databaseConfiguration = new DatabaseConfiguration(true);

    // The leading // matches the URLs built in this class, where jdbc:postgresql, a colon and
    // //localhost are joined.
    databaseConfiguration.setHost("//localhost");
    databaseConfiguration.setPort(String.valueOf(port));
    databaseConfiguration.setUser(MANAGED_DB_USERNAME);
    databaseConfiguration.setPass(MANAGED_DB_PASSWORD);
    databaseConfiguration.setDatabase(MANAGED_DB_NAME);
    databaseConfiguration.setDriverClass("org.postgresql.Driver");
    databaseConfiguration.setDriverUrl("jdbc:postgresql");
    databaseConfiguration.setDatabaseDialect(DatabaseDialect.POSTGRESQL);

    return databaseConfiguration;
  }

  /**
   * Prüft, ob nach einem Absturz der DB noch ein und oder mehrere "abgestorbene" Prozesse existieren, die
   * noch ein Lock auf das Clusterverzeichnis halten
   *
   * @param clusterPath
   *          Cluster Pfad
   * 
   * @throws DatabaseException
   *           wenn ein Problem in der Anwendung vorliegt
   */
  private void checkAndCleanAbandonedProcess(Path clusterPath) throws DatabaseException {

    // A server that did not shut down cleanly leaves postmaster.pid in the cluster directory, and
    // its first line is the server's process id; without the file nothing is done.
    Path pidFile = clusterPath.resolve("postmaster.pid");
    if (Files.exists(pidFile)) {
      logger
          .warn("Es existiert noch eine postmaster.pid im Cluster-Verzeichnis was auf einen Absturz hinweist. Prüfe ob der korrespondierende Prozess noch läuft");

      try (BufferedReader in = Files.newBufferedReader(pidFile)) {

        String pidStr = in.readLine();
        // An empty file, or a first line containing anything but digits, aborts the start with a
        // DatabaseException.
        if ((pidStr == null) || !pidStr.matches("\\d+")) {
          throw new IOException("Unbekanntes Format für die PID: " + pidStr);
        }
        int pid = Integer.parseInt(pidStr);
        logger.warn("Ermittelte PID: " + pid);

        // Prüfen, ob der Prozess noch läuft
        if (Utils.isStillAllive(pid)) {
          logger.warn("Der Prozess scheint noch zu laufen. Versuche diesen über pg_ctl zu beenden");

          // A fast stop disconnects clients and shuts the server down; -w waits until the shutdown
          // has finished.
          ExecutionResult result =
              Utils
                  .executeCommand(pgCtlCommand.toAbsolutePath().toString(), "-D", clusterPath.toAbsolutePath().toString(),
                      "stop",
                      "-m",
                      "fast",
                      "-w");

          // For exit code 1 the PID file is polled about once per second; count goes from 0 to 60
          // while the test passes, so there are at most 61 waits.
          if (result.getExitCode() == 1) {
            // Warten, bis die PID-Datei verschwindet (max. ca. 60 Sekunden)
            int count = 0;
            while (((count++) <= 60) && Files.exists(pidFile)) {
              Thread.sleep(1000);
            }

          } else if (result.getExitCode() != 0) {
            // Other non-zero codes are only logged; the PID file check below decides what is
            // reported.
            logger.error("pg_ctl terminierte mit dem Exit-Code " + result.getExitCode());
            logger.error("Die Ausgabe von pg_ctl lautet: " + result.getOutputString());

          } else {
            logger.warn("pg_ctl wurde erfolgreich ausgeführt");
            // After a successful stop, one second passes before the PID file is checked.
            Thread.sleep(1000);
          }

          // A remaining PID file only produces a warning; the start continues, and pg_ctl start
          // decides whether the cluster can run.
          if (Files.exists(pidFile)) {
            logger
                .warn("Die Datei postmaster.pid existiert noch immer. Entweder ist der ermittelte Prozess mit der PID "
                    + pid + " ein fremder Prozess und die Datenbank kann gestartet werden, "
                    + "oder die Datenbank reagiert nicht mehr");
          } else {
            logger.info("Die Datenbank wurde nachträglich sauber beendet");
          }
        } else {
          logger
              .warn("Der Prozess scheint nicht mehr zu laufen. Es wird davon ausgegangen das die Datenbank unsauber beendet wurde");
        }

      } catch (IOException e) {
        throw new DatabaseException(e);

      } catch (InterruptedException e) {
        throw new DatabaseException(e);
      }
    }
  }

  /**
   * Prüft, ob die Datenbank gestartet wurde.
   * 
   * @return Liefert "true" zurück, wenn die Datenbank verfügbar ist, ansonsten "false"
   */
  public boolean isRunning() {

    // Reflects only this object's bookkeeping from startInstance and stopInstance; a server
    // stopped or crashed from outside still reports true.
    return running;
  }

  @Override
  public String toString() {

    // Port and running state are not part of the text.
    return "PostgresDatabase [version=" + version + ", binariesPath=" + binariesPath + ", clusterPath=" + clusterPath + "]";
  }

  /**
   * Startet eine Datenbankinstanz
   * 
   * @param port
   *          Port, mit welchem die Instanz gestartet wird
   * 
   * @param clusterPath
   *          Pfad zum Cluster
   * 
   * @param createConfigFiles
   *          Konfigurationsdatei sollen mir vorgegeben Werten erzeugt werden
   * 
   * @throws DatabaseException
   *           Wenn es eine Fehler bei dem Starten der Datenbank gibt
   */
  private void startInstance(int port, Path clusterPath, boolean createConfigFiles) throws DatabaseException {

    // A null path occurs when the public startInstance() is called before setClusterPath or
    // createNewCluster.
    if (clusterPath == null) {
      throw new DatabaseException("Es wurde kein Cluster festgelegt");
    }

    // The server log goes beside the cluster, not into it, e.g. cluster /data/pg16.tmp logs to
    // /data/server.log, so all clusters in one parent directory share that file.
    Path pgLogFile = clusterPath.getParent().resolve("server.log");
    logger
        .debug(String
            .format(
                "Starten des Cluster mit den folgenden Einstellungen:\nPG-Programmpfad: %s\nPG-Cluster: %s\nPG-Logfile: %s\nPort: %s",
                binariesPath.toAbsolutePath().toString(),
                clusterPath.toAbsolutePath().toString(),
                pgLogFile.toAbsolutePath().toString(),
                port));

    // binariesPath is checked again because setBinariesPath can change it after construction.
    if (!Files.isDirectory(binariesPath)) {
      throw new DatabaseException(String.format("Der Pfad zu den Datenbank-Binaries '%s' existiert nicht", binariesPath
          .toAbsolutePath()
          .toString()));
    }

    if (!Files.isDirectory(clusterPath)) {
      throw new DatabaseException(String.format("Der Cluster-Pfad '%s' existiert nicht", clusterPath
          .toAbsolutePath()
          .toString()));
    }

    // Evtl. verwaiste Prozesse eines vorherigen Absturzes bereinigen
    checkAndCleanAbandonedProcess(clusterPath);

    // Internal callers pass false to keep the files they prepared, such as the trust pg_hba.conf
    // during migration; with true both files are regenerated from confPort and confMaxConnections.
    if (createConfigFiles) {
      createHbaFile(clusterPath);

      createPostgresConfiguration(clusterPath);
    }

    try {

      // -l sends server output to pgLogFile, and -o hands -p to the postgres process, so the port
      // argument overrides the port in postgresql.conf.
      ExecutionResult execResult =
          Utils.executeCommand(pgCtlCommand.toAbsolutePath().toString(), "-D", clusterPath.toAbsolutePath().toString(),
              "start",
              "-l",
              pgLogFile.toAbsolutePath().toString(),
              "-o",
              String.format("-p %d", port));

      if (execResult.getExitCode() != 0) {
        throw new DatabaseException(String.format("Fehler beim Starten der Datenbankinstanz. Exit-Code: %d, Fehlermeldung: %s",
            execResult.getExitCode(),
            execResult.getMergedOut()));
      }

    } catch (IOException e) {
      throw new DatabaseException("Fehler beim Starten der Datenbankinstanz", e);
    }

    // port and running are set only after pg_ctl reports success; a failed start leaves both as
    // they were.
    this.port = port;
    running = true;
  }

  /**
   * Beendet einen Cluster
   * 
   * @param clusterPath
   *          Pfad zum Cluster, der beendet werden soll
   * 
   * @throws DatabaseException
   *           wenn es ein Problem gibt
   */
  private void stopInstance(Path clusterPath) throws DatabaseException {

    // A single running flag covers every cluster this object starts, so it is cleared whichever
    // path was stopped.
    logger.debug(String.format("Beenden des Clusters '%s'", clusterPath.toAbsolutePath().toString()));

    try {

      ExecutionResult execResult =
          Utils.executeCommand(pgCtlCommand.toAbsolutePath().toString(), "-D", clusterPath.toAbsolutePath().toString(),
              "stop",
              "-m",
              "fast",
              "-w");

      // A failed stop throws and leaves running true, which lets the cleanup in migrateFrom try
      // the stop again.
      if (execResult.getExitCode() != 0) {
        throw new DatabaseException(String.format("Fehler beim Beenden der Datenbankinstanz. Exit-Code: %d, Fehlermeldung: %s",
            execResult.getExitCode(),
            execResult.getMergedOut()));
      }

    } catch (IOException e) {
      throw new DatabaseException("Fehler beim Beenden der Datenbankinstanz", e);
    }

    running = false;
  }
}
