/*
 * Exports customer, vehicle, appointment and invoice data from the mirror tables of the database
 * engine into semicolon-separated ISO-8859-1 CSV files, one set per activated company. start fixes
 * the export root, and applyConfiguration collects the companies whose enabled flag is set and
 * schedules a daily job and a delta job with the cron engine. Each job receives this instance
 * under the key "context". doDailyJob refreshes the mirror and rewrites the full files under
 * "daily", writing invoices only when the previous invoice file is gone. doDeltaJob writes
 * timestamped files under "delta" with the rows changed since the later of the last daily or delta
 * run. Every written file is also registered as a trace file, and the three timestamps in settings
 * link the two jobs.
 */
package de.pridanex.core.service.manufacturer.prof4net;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.db.dmsmirror.MirrorData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.LockContext;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.core.utils.Utils;
import de.fernausoft.commons.FileUtils;
import de.fernausoft.commons.FileUtilsException;
import de.lanvotix.globals.Interface;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.metadata.Metadata;
import de.kfz3000plus.shared.service.ServiceGlobals;
import de.kfz3000plus.shared.service.manufacturer.prof4net.ConfigurationParameter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

/**
 * Holds the set of activated company numbers and the two cron job handles. Both are changed only
 * inside synchronized methods on this instance, and the export jobs read the company list only
 * through activatedCompaniesCopy. The four export writers read their ResultSet strictly by column
 * position, so each SELECT in the jobs must list its columns in the exact order that the matching
 * writer consumes them.
 */
public class CatchService extends AbstractDynamicService implements ConfigurationParameter {

	private static final Logger logger = Logger.getLogger(CatchService.class);

	/**
	 * Settings key for the invoice base. doDailyJob stores the current time here only when no
	 * company skipped its invoice file, and reads it back as a date from which one week is
	 * subtracted.
	 */
	private static final String PROPERTY_LAST_INVOICE_EXPORT = "last-invoice-export";
	/**
	 * Settings key for the start time of the last daily run that finished without an exception.
	 * doDeltaJob refuses to produce any delta until this key has a value.
	 */
	private static final String PROPERTY_LAST_DAILY_EXPORT = "last-daily-export";
	/**
	 * Settings key for the start time of the last delta run that finished without an exception. It
	 * defaults to the epoch when absent, so on the first delta the daily timestamp always wins.
	 */
	private static final String PROPERTY_LAST_DELTA_EXPORT = "last-delta-export";

	/**
	 * Month and year only, used for baujahr, hu and bremssonderuntersuchung; a date in March 2015
	 * is written as "03.2015".
	 */
	private static final SimpleDateFormat df_mmyy = new SimpleDateFormat("MM.yyyy");
	private static final SimpleDateFormat df_ddmmyy = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Full timestamp with seconds, used for the anlage_am and letzte_aenderung_am columns of every
	 * export.
	 */
	private static final SimpleDateFormat df_ddmmyyhhmmss = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	/**
	 * Timestamp to the minute, used only for the appointment time itself.
	 */
	private static final SimpleDateFormat df_ddmmyyhhmm = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	/**
	 * Always two decimals and no grouping; 1234.5 is written as 1234.50, with the decimal
	 * separator of the default locale. Only the vehicle trade prices use it, while other amounts
	 * are written through Double.toString.
	 */
	private static final DecimalFormat df_currency = new DecimalFormat("0.00");

	/**
	 * Helfermethode, welche einen Wert für die CSV-Datei aufbereitet. Enthält
	 * der Wert ein Semikolon, einen Zeilenumbruch oder Anführungszeichen, wird
	 * er in Anführungszeichen gesetzt und enthaltene Anführungszeichen werden
	 * verdoppelt.
	 * 
	 * @param data
	 * @return Der aufbereitete String.
	 * @return Leerstring, wenn der Wert null ist
	 */
	private static String csvEscape(Object data) {
		// SQL NULL and an empty string produce the same empty field, so a reader of the file
		// cannot tell them apart.
		if (data == null) {
			return ""; //$NON-NLS-1$
		}
		// Three independent triggers can set this flag: a semicolon, a line break or a quote. Any
		// one of them is enough to wrap the whole value.
		boolean escape = false;
		String s = data.toString();
		// A bare semicolon would be read as a field separator and shift every following column of
		// the row.
		if (s.contains(";")) { //$NON-NLS-1$
			escape = true;
		}
		// A carriage return or line feed inside an unquoted field would end the record early, so
		// multi-line texts such as the invoice positions are quoted.
		if (s.contains("\n") || s.contains("\r")) { //$NON-NLS-1$ //$NON-NLS-2$
			escape = true;
		}
		// Quotes are doubled before wrapping. The value He said "hi" becomes He said ""hi"", which
		// is then returned as "He said ""hi""".
		if (s.contains("\"")) { //$NON-NLS-1$
			escape = true;
			s = s.replace("\"", "\"\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A value such as a;b comes back as "a;b", while a value with none of the three triggers,
		// such as WVW123, is returned unchanged.
		if (escape) {
			return "\"" + s + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return s;
	}

	/**
	 * Company numbers whose enabled flag was true at the last applyConfiguration. Cleared by
	 * disableAll, and never iterated directly by the jobs.
	 */
	private List<Integer> activatedCompanies = new ArrayList<>();
	/**
	 * Handle of the scheduled daily job, needed to remove it again. It is null whenever no job is
	 * scheduled.
	 */
	private CronJobData dailyCronJobData;
	/**
	 * Handle of the scheduled delta job, with the same lifecycle as the daily handle.
	 */
	private CronJobData deltaCronJobData;
	/**
	 * Root export directory, set in start to the subfolder "catch" of the DMS transfer interfaces
	 * path. Both jobs resolve "daily" or "delta" below it, so start must have run before any job
	 * fires.
	 */
	private Path exportPath = null;

	/**
	 * Konstruktor.
	 */
	public CatchService() {
		super("M107", "Prof4Net");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
		// The configuration parameters of this service are described by the ConfigurationParameter
		// interface that this class itself implements.
		return ConfigurationParameter.class;
	}

	/**
	 * Accepts the export time and every company's enabled flag without checking their values. In
	 * test mode it only reports Ok. Otherwise it rebuilds the company list and the schedules,
	 * turning a scheduling failure into a ConfigurationChangeException.
	 */
	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		event.getConfigurationChangeEntry("catch.export-time")
				.setTestResult(ConfigurationChangeEntry.Result.Ok);
		// One entry per company known to the DMS engine is marked Ok, addressed by the company
		// number and the template with the {company} placeholder.
		for (Firma firma : serverContext.getDmsEngine().getFirmen()) {
			event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].catch.enabled")
					.setTestResult(ConfigurationChangeEntry.Result.Ok);
		}
		// A test run only validates the entries; jobs and the company list stay as they are.
		if (!isTest) {
			try {
				applyConfiguration();
			} catch (CatchException e) {
				throw new ConfigurationChangeException("Konnte die neue Konfiguration nicht aktivieren", e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void shutdown() {
		// Removes both cron jobs and empties the company list. A job already running keeps its own
		// copy of the companies.
		disableAll();
	}

	/**
	 * The export root is resolved before applyConfiguration so that it is already set when the
	 * first scheduled job fires. A scheduling failure aborts the start as a ServiceException.
	 */
	@Override
	public void start() throws ServiceException {
		// Wir beziehen uns jetzt das Stammverzeichnis
		exportPath = serviceContext.getServerContext().getDmsEngine().getTransferInterfacesPath().resolve("catch");
		try {
			applyConfiguration();
		} catch (CatchException e) {
			throw new ServiceException("Konnte den Service nicht starten", e);
		}
	}

	/**
	 * Führt den täglichen Komplettexport der Kunden, Fahrzeuge und Termine
	 * sowie den Export der Rechnungen für alle aktivierten Firmen durch.
	 */
	@SuppressWarnings("resource")
	protected void doDailyJob() throws CatchException {
		// The invoice base comes from settings. Without a stored value the export reaches back one
		// year, and the query then subtracts another week.
		Date lastInvoiceExportDate = settings.getDate(PROPERTY_LAST_INVOICE_EXPORT);
		LocalDate lastInvoiceExport = null;
		if (lastInvoiceExportDate == null) {
			// First-run default: the base is today minus one year, and the query then starts one
			// week before that base.
			lastInvoiceExport = LocalDate.now().minusYears(1);
		} else {
			lastInvoiceExport = DateUtils.asLocalDate(lastInvoiceExportDate);
		}

		DatabaseEngine dbServer = serverContext.getDatabaseEngine();
		// Both the database engine and its mirror engine must exist and the mirror must be
		// available. Otherwise the job logs and returns without touching any timestamp, so the
		// next delta still uses the old base.
		DMSMirrorEngine mirrorServer = dbServer == null ? null : dbServer.getDmsMirrorEngine();
		if (dbServer == null || mirrorServer == null || !mirrorServer.isMirrorAvailable()) {
			logger.error("Der Datanbankserver und/oder der MirrorServer ist nicht aktiv. Ein Export kann nicht durchgeführt werden");
			return;
		}

		// Holds the file currently being written, so the IOException handler can name it in the
		// log.
		File exportFile = null;
		// Unterverzeichnis für den Tagesexport
		File exportPath = this.exportPath.resolve("daily").toFile();
		// The lock from LockContext is taken before the try and released in the finally. It is
		// held for the whole run, including the mirror update and all companies.
		Lock lock = LockContext.getSharedLock();
		lock.lock();
		// One connection serves every query of the run, including the per-invoice position
		// lookups, and is closed when the run ends.
		try (Connection c = dbServer.getConnection()) {
			// The "daily" directory is created, or its presence checked, before any file is opened
			// in it.
			FileUtils.checkOrCreateDir(exportPath);
			// The run's start time is captured before the mirror update. The delta queries use
			// letzte_aenderung_am >= base, so any change that happens during this run is exported
			// again by the next delta.
			Date dailyExportStart = new Date();
			// Updaten der Daten im MirrorServer
			mirrorServer.updataData(MirrorData.CUSTOMER, MirrorData.VEHICLE, MirrorData.INVOICE, MirrorData.APPOINTMENT);

			// Becomes false as soon as any company's invoice export is skipped, which keeps the
			// invoice base from advancing for all companies.
			boolean invoiceExportComplete = true;
			// Iterates a snapshot, so a configuration change during the run cannot alter the list
			// being processed.
			for (Integer firma : activatedCompaniesCopy()) {
				try (Statement stmt = c.createStatement()) {
					// Selects non-deleted customers that were created within the last year or had
					// an order within the last ten years, ordered by customer number. kundentyp
					// appears again as the last column because exportCustomers writes a trailing
					// kundentyp field.
					String sql = "SELECT\tkdnr," //
							+ "   kundentyp, \tsuchbegriff,\tplz_stadt,\tplz_postfach," //
							+ "\tname1,\tname2,\tstrasse,\tort,\tland,\tpostfach," //
							+ "\ttelefon_privat,\ttelefon_geschaeft,\ttelefon_mobil,\tfax,\temail," //
							+ "\tmirror_salutation_address.anrede,\tgeburtsdatum,\tgeburtsort,\tegauslaender," //
							+ "\tustid,\tdatenschutzerklaerung,\tdatenschutzerklaerung_am," //
							+ "\tdatenschutzerklaerung_post,\tdatenschutzerklaerung_mail," //
							+ "\tdatenschutzerklaerung_telefon,\tdatenschutzerklaerung_mobil," //
							+ "\tberufsbezeichnung,\tmirror_salutation_letter.anrede AS briefanrede," //
							+ "\tbriefanredename,\tkundenart,\tkundenart_text,\tkennung,\tletzter_auftrag_am," //
							+ "\tletzter_auftrag_wert,\tverkaeufernummer,\tserviceberater,\tanlage_durch," //
							+ "\tanlage_am,\tletzte_aenderung_durch,\tletzte_aenderung_am,    kundentyp " //
							+ "FROM\tmirror_customer" //
							+ "   LEFT JOIN mirror_salutation_address ON mirror_customer.anrede = mirror_salutation_address.id AND mirror_customer.firma = mirror_salutation_address.firma" //
							+ "    LEFT JOIN mirror_salutation_letter ON mirror_customer.briefanrede = mirror_salutation_letter.id AND mirror_customer.firma = mirror_salutation_letter.firma" //
							+ " WHERE " //
							+ "	mirror_customer.firma = " + firma + " " //
							+ "	AND mirror_customer.deleted = FALSE " //
							+ "   AND (mirror_customer.anlage_am > (NOW() - INTERVAL '1 YEAR') OR mirror_customer.letzter_auftrag_am > (NOW() - INTERVAL '10 YEAR')) " //
							+ "ORDER BY mirror_customer.kdnr";
					// The ResultSet is closed together with its Statement at the end of this try
					// block.
					ResultSet rs = stmt.executeQuery(sql);
					// The name is fixed per company, so each daily run overwrites the previous
					// customer file.
					exportFile = new File(exportPath, "kunden_firma_" + firma + ".csv");
					logger.info("Starte den Kunden-Export nach " + exportFile.getAbsolutePath());
					try (BufferedWriter out = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(exportFile), "ISO8859-1"))) { //$NON-NLS-1$
						// The row count is not used here, so the daily file is kept even when it
						// contains only the header line.
						exportCustomers(rs, out);
					}
					// Die Trace-Datei muss hinterlegt werden.
					try {
						// Registers the written file as a local trace file for the company with
						// interface ID0430. A failure here is only logged, so the export of the
						// remaining data goes on.
						getServiceFileServer().createDatabaseFileBuilder().from(exportFile).setCompanyCode(firma)
								.setMediaType("text/csv").setName("kunden.csv")
								.withMetadata(getServiceFileServer().createMetadataBuilder()
										.setDirection(Metadata.Direction.Local).isTraceFile()
										.setInterface(Interface.ID0430).withDescription("Komplettexport Kunden").build())
								.build();
					} catch (DatabaseFileException e) {
						logger.error("Fehler beim Speichern der Trace-Daten in der Datenbank", e);
					}
				}

				try (Statement stmt = c.createStatement()) {
					// Selects non-deleted vehicles ordered by customer number. Rows with lagerart
					// 'K' are kept only when kdnr is not 69000 and the last order lies within ten
					// years, while every other lagerart passes. lagerart comes first because
					// exportVehicles reads it to choose between the two branches for the trade
					// columns.
					String sql = "SELECT " //
							+ "  vehicle.lagerart, \tvehicle.kdnr,\tvehicle.vin,\tvehicle.hersteller,\tvehicle.kba," //
							+ "\tvehicle.kennzeichen,\tvehicle.kennzeichen_saisonal,\tvehicle.kennzeichen_saisonal_von," //
							+ "\tvehicle.kennzeichen_saisonal_bis,\tvehicle.typenbezeichnung,\tvehicle.karosserie,\tvehicle.anzahl_tueren," //
							+ "\tvehicle.fahrzeugversion,\tvehicle.farbe,\tvehicle.farbraster,\tvehicle.metallic,\tvehicle.polster," //
							+ "\tvehicle.schluesselnummer,\tvehicle.baujahr,\tvehicle.erstzulassung,\tvehicle.folgezulassung,\tvehicle.kw," //
							+ "\tvehicle.hubraum,\tvehicle.anzahl_zylinder,\tvehicle.anzahl_sitze, \tvehicle.anzahl_gaenge," //
							+ "\tvehicle.motor,\tvehicle.motorbezeichnung,\tvehicle.getriebe,\tvehicle.kraftstoff,\tvehicle.fahrzeugart," //
							+ "\tvehicle.kennung,\tvehicle.schadstoffklasse_code,\tvehicle.schadstoffnorm,\tvehicle.feinstaubplakette," //
							+ "\tvehicle.co2,\tvehicle.energieeffizienzklasse,\tvehicle.info,\tvehicle.kennung_modell_arbeitswerte," //
							+ "\tvehicle.radiocode,\tvehicle.notzugang,\tvehicle.bereifung_vorn,\tvehicle.bereifung_hinten," //
							+ "\tvehicle.hu,\tvehicle.bremssonderuntersuchung,\tvehicle.letzter_auftrag_am,\tvehicle.tachostand," //
							+ "\tvehicle.garantie_ende_datum,\tvehicle.garantie_ende_km,\tvehicle.garantie_text,\tvehicle.verkaeufernummer," //
							+ "\tvehicle.herstellergarantie_ablauf,\tvehicle.anlage_durch, \tvehicle.anlage_am, \tvehicle.letzte_aenderung_durch, \tvehicle.letzte_aenderung_am, " //
							+ "\tvehicle.ngwa_art, \tvehicle.ngwa_einkaufspreis, \tvehicle.ngwa_verkaufspreis, \tvehicle.ngwa_reservierung_datum, \tvehicle.ordernummer, \tvehicle.vorbesitzer_anzahl " //
							+ "FROM\tmirror_vehicle AS vehicle " //
							+ "WHERE " //
							+ "	vehicle.firma = " + firma //
							+ "	AND vehicle.deleted = FALSE " //
							+ "   AND (CASE WHEN vehicle.lagerart = 'K' THEN vehicle.kdnr != 69000 AND vehicle.letzter_auftrag_am > (NOW() - INTERVAL '10 YEAR') ELSE true END) " //
							+ "ORDER BY kdnr ";
					ResultSet rs = stmt.executeQuery(sql);
					// Fixed name per company; each daily run overwrites it.
					exportFile = new File(exportPath, "fahrzeuge_firma_" + firma + ".csv");
					logger.info("Starte den Fahrzeugexport-Export nach " + exportFile.getAbsolutePath());
					try (BufferedWriter out = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(exportFile), "ISO8859-1"))) { //$NON-NLS-1$
						// The writer produces the same columns as the delta vehicle file, because
						// both runs share this method.
						exportVehicles(rs, out);
					}
					// Die Trace-Datei muss hinterlegt werden.
					try {
						// Trace registration for the vehicle file; a failure is logged and the run
						// continues.
						getServiceFileServer().createDatabaseFileBuilder().from(exportFile).setCompanyCode(firma)
								.setMediaType("text/csv").setName("fahrzeuge.csv")
								.withMetadata(getServiceFileServer().createMetadataBuilder()
										.setDirection(Metadata.Direction.Local).isTraceFile()
										.setInterface(Interface.ID0430).withDescription("Komplettexport Fahrzeuge").build())
								.build();
					} catch (DatabaseFileException e) {
						logger.error("Fehler beim Speichern der Trace-Daten in der Datenbank", e);
					}
				}

				try (Statement stmt = c.createStatement()) {
					// Exportiert werden die Termine der letzten zehn Wochen
					// und alle künftigen Termine
					String sql = "SELECT\tid, " //
							+ "   termin, " //
							+ "	kunde_nummer, " //
							+ "	fahrzeug_fahrgestellnummer, " //
							+ "	text, " //
							+ "	bemerkung, " //
							+ "	nummer, " //
							+ "	anlage_durch, " //
							+ "	anlage_am, " //
							+ "	letzte_aenderung_durch, " //
							+ "	letzte_aenderung_am "//
							+ "FROM " //
							+ "	mirror_appointment " //
							+ "WHERE " //
							+ "	mirror_appointment.firma = " + firma //
							+ " AND mirror_appointment.deleted = FALSE " //
							+ "   AND mirror_appointment.termin > (NOW() - INTERVAL '10 WEEK') " //
							+ "ORDER BY mirror_appointment.id";
					// Appointments are read through a plain Statement; the company number is part
					// of the SQL text.
					ResultSet rs = stmt.executeQuery(sql);
					// Fixed name per company, overwritten on each run.
					exportFile = new File(exportPath, "termine_firma_" + firma + ".csv");
					logger.info("Starte den Termin-Export nach " + exportFile.getAbsolutePath());
					try (BufferedWriter out = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(exportFile), "ISO8859-1"))) { //$NON-NLS-1$
						// Appointment times are written to the minute; the creation and change
						// stamps are written to the second.
						exportAppointments(rs, out);
					}
					// Die Trace-Datei muss hinterlegt werden.
					try {
						// Trace registration for the appointment file, handled like the other two.
						getServiceFileServer().createDatabaseFileBuilder().from(exportFile).setCompanyCode(firma)
								.setMediaType("text/csv").setName("termine.csv")
								.withMetadata(getServiceFileServer().createMetadataBuilder()
										.setDirection(Metadata.Direction.Local).isTraceFile()
										.setInterface(Interface.ID0430).withDescription("Komplettexport Termine").build())
								.build();
					} catch (DatabaseFileException e) {
						logger.error("Fehler beim Speichern der Trace-Daten in der Datenbank", e);
					}
				}

				// Unlike the other three files, an existing invoice file blocks the export. A file
				// left over from an earlier run is not overwritten, and this company's invoices
				// are skipped.
				exportFile = new File(exportPath, "rechnungen_firma_" + firma + ".csv");
				if (!exportFile.exists()) {
					// Reads invoice headers of one company dated after the bound parameter, oldest
					// first. The address salutation table is joined twice: once for the header's
					// anrede and once for the billing address's rechnung_anrede.
					String sql = "SELECT " //
							+ " 	nummer, " //
							+ " 	kennzeichen, " //
							+ " 	kdnr, " //
							+ " 	belegart, " //
							+ " 	datum, " //
							+ " 	rechnungs_nummer, " //
							+ " 	rechnungs_datum, " //
							+ " 	name1, " //
							+ " 	name2, " //
							+ " 	strasse, " //
							+ " 	land, " //
							+ " 	plz, " //
							+ " 	ort, " //
							+ " 	anrede1.anrede, " //
							+ " 	telefon_privat, " //
							+ " 	telefon_geschaeft, " //
							+ " 	telefon_mobile, " //
							+ " 	fax, " //
							+ " 	kundenart, " //
							+ " 	kontoart, " //
							+ " 	kundenkennung, " //
							+ " 	ustid_aus_auko, " //
							+ " 	ustid, " //
							+ " 	egauslaender, " //
							+ " 	kleinmaterial, " //
							+ " 	vin, " //
							+ " 	typenbezeichnung, " //
							+ " 	tachostand, " //
							+ " 	ordernummer, " //
							+ " 	motor, " //
							+ " 	hubraum, " //
							+ " 	farbe, " //
							+ " 	baujahr, " //
							+ " 	herstellercode, " //
							+ " 	annehmer, " //
							+ " 	bereich, " //
							+ " 	mwst_fest, " //
							+ " 	direktannahme, " //
							+ " 	monteur, " //
							+ " 	wert_aw_positionen, " //
							+ " 	wert_incl_mwst, " //
							+ " 	wert_excl_mwst, " //
							+ " 	wert_kleinmaterial, " //
							+ " 	endbetrag, " //
							+ " 	status, " //
							+ " 	steuer_1_mwst_schluessel, " //
							+ " 	steuer_1_mwst_satz, " //
							+ " 	steuer_1_mwst_verwaltung, " //
							+ " 	steuer_1_mwst_betrag, " //
							+ " 	steuer_2_mwst_schluessel, " //
							+ " 	steuer_2_mwst_satz, " //
							+ " 	steuer_2_mwst_verwaltung, " //
							+ " 	steuer_2_mwst_betrag, " //
							+ " 	steuer_3_mwst_schluessel, " //
							+ " 	steuer_3_mwst_satz, " //
							+ " 	steuer_3_mwst_verwaltung, " //
							+ " 	steuer_3_mwst_betrag, " //
							+ " 	steuer_4_mwst_schluessel, " //
							+ " 	steuer_4_mwst_satz, " //
							+ " 	steuer_4_mwst_verwaltung, " //
							+ " 	steuer_4_mwst_betrag, " //
							+ " 	steuer_5_mwst_schluessel, " //
							+ " 	steuer_5_mwst_satz, " //
							+ " 	steuer_5_mwst_verwaltung, " //
							+ " 	steuer_5_mwst_betrag, " //
							+ " 	steuer_6_mwst_schluessel, " //
							+ " 	steuer_6_mwst_satz, " //
							+ " 	steuer_6_mwst_verwaltung, " //
							+ " 	steuer_6_mwst_betrag, " //
							+ " 	steuer_7_mwst_schluessel, " //
							+ " 	steuer_7_mwst_satz, " //
							+ " 	steuer_7_mwst_verwaltung, " //
							+ " 	steuer_7_mwst_betrag, " //
							+ " 	steuer_8_mwst_schluessel, " //
							+ " 	steuer_8_mwst_satz, " //
							+ " 	steuer_8_mwst_verwaltung, " //
							+ " 	steuer_8_mwst_betrag, " //
							+ " 	steuer_9_mwst_schluessel, " //
							+ " 	steuer_9_mwst_satz, " //
							+ " 	steuer_9_mwst_verwaltung, " //
							+ " 	steuer_9_mwst_betrag, " //
							+ " 	steuer_10_mwst_schluessel, " //
							+ " 	steuer_10_mwst_satz, " //
							+ " 	steuer_10_mwst_verwaltung, " //
							+ " 	steuer_10_mwst_betrag, " //
							+ " 	festpreis_merker, " //
							+ " 	festpreis, " //
							+ " 	festpreis_teile, " //
							+ " 	festpreis_aw, " //
							+ " 	storno, " //
							+ " 	monteur_1, " //
							+ " 	monteur_2, " //
							+ " 	monteur_3, " //
							+ " 	gutschrift_fuer_renr, " //
							+ " 	gutschrift_in_renr, " //
							+ " 	gutschrift_durch, " //
							+ " 	abweichende_lieferadresse_kdnr, " //
							+ " 	rechnung_kdnr, " //
							+ " 	rechnung_name1, " //
							+ " 	rechnung_name2, " //
							+ " 	rechnung_strasse, " //
							+ " 	rechnung_land, " //
							+ " 	rechnung_plz, " //
							+ " 	rechnung_ort, " //
							+ " 	rechnung_telefon_privat, " //
							+ " 	rechnung_telefon_geschaeft, " //
							+ " 	anrede2.anrede, " //
							+ " 	rechnung_ustid, " //
							+ " 	rechnung_egauslaender " //
							+ " FROM " //
							+ " 	public.mirror_invoice_header AS rechnungskopf " //
							+ "   LEFT JOIN mirror_salutation_address AS anrede1 ON rechnungskopf.anrede = anrede1.id AND rechnungskopf.firma = anrede1.firma " //
							+ "   LEFT JOIN mirror_salutation_address AS anrede2 ON rechnungskopf.rechnung_anrede = anrede2.id AND rechnungskopf.firma = anrede2.firma " //
							+ "WHERE " //
							+ " 	rechnungskopf.firma = ? " //
							+ "   AND datum > ? " //
							+ "ORDER BY " //
							+ " 	datum ";

					// This query binds company and date as parameters instead of putting them into
					// the SQL text.
					try (PreparedStatement ps = c.prepareStatement(sql)) {
						// Der Export beginnt eine Woche vor dem letzten
						// Rechnungsexport
						ps.setInt(1, firma);
						// The lower bound is midnight one week before the base, so consecutive
						// runs overlap. If the base is a Wednesday, headers dated after Wednesday
						// 00:00 one week earlier are exported again.
						ps.setTimestamp(2, Utils.asSQLTimestamp(lastInvoiceExport.minusWeeks(1).atStartOfDay()));
						ResultSet rs = ps.executeQuery();
						logger.info("Starte den Rechnungs-Export nach " + exportFile.getAbsolutePath());
						try (BufferedWriter out = new BufferedWriter(
								new OutputStreamWriter(new FileOutputStream(exportFile), "ISO8859-1"))) { //$NON-NLS-1$
							// The connection and company are passed on because each invoice row
							// triggers its own position query.
							exportWorkshopInvoices(rs, out, c, firma);
						}
						// Die Trace-Datei muss hinterlegt werden.
						try {
							// Trace registration for the invoice file under the description of a
							// daily invoice export.
							getServiceFileServer().createDatabaseFileBuilder().from(exportFile).setCompanyCode(firma)
									.setMediaType("text/csv").setName("rechnungen.csv")
									.withMetadata(getServiceFileServer().createMetadataBuilder()
											.setDirection(Metadata.Direction.Local).isTraceFile()
											.setInterface(Interface.ID0430).withDescription("Tagesexport Rechnungen").build())
									.build();
						} catch (DatabaseFileException e) {
							logger.error("Fehler beim Speichern der Trace-Daten in der Datenbank", e);
						}
					}
				} else {
					// The other three files of this company were still rewritten; only the
					// invoices are missing from this run.
					logger.warn("Der vorherige Export der Rechnungsdaten existiert noch. Export wird übersprungen");
					invoiceExportComplete = false;
				}
				logger.info("Export für Firma " + firma + " abgeschlossen");
			}
			// The invoice base advances only when no company skipped its invoice export. It
			// becomes the base of the next invoice export.
			if (invoiceExportComplete) {
				// Stores the end of the run rather than its start. The next daily run then reads
				// from one week before this day.
				settings.setDate(PROPERTY_LAST_INVOICE_EXPORT, new Date());
			}
			// Reached only when every company finished without an exception. The catch blocks
			// below only log, so after a failure the delta job keeps its previous base. The stored
			// time is taken before the mirror update.
			settings.setDate(PROPERTY_LAST_DAILY_EXPORT, dailyExportStart);
		} catch (EngineException e) {
			// Each handler only logs. The job returns normally, and neither timestamp is stored,
			// because both settings calls come after the loop.
			logger.error("Fehler beim Update des MirrorServers", e);
		} catch (SQLException e) {
			logger.error("Fehler währen der Datenbankabfrage", e);
		} catch (IOException e) {
			logger.error("Fehler beim schreiben nach '" + exportFile.getAbsolutePath(), e);
		} catch (FileUtilsException e) {
			logger.error("Fehler beim Erzeugen des Ausgabepfads " + exportPath.getAbsolutePath(), e);
		} finally {
			// Released on every path, including the handled exceptions, since the lock was taken
			// before the try.
			lock.unlock();
		}
	}

	/**
	 * Erstellt den Export der Termine
	 */
	private int exportAppointments(ResultSet rs, BufferedWriter out) throws IOException, SQLException {
		// Schreibe die Kopfzeile
		out.write("id;termin;kdnr;vin;text;bemerkung;kalender_id;anlage_durch;anlage_am;letzte_aenderung_durch;letzte_aenderung_am");
		// Header with eleven columns that matches the eleven values written per row.
		out.newLine();
		// Columns are read by position, so the order must follow the SELECT of both appointment
		// queries.
		int col = 1;
		int count = 0;
		while (rs.next()) {
			count++;
			// The column index is reset for each row.
			col = 1;
			// The id opens the record without a leading separator; every later field adds its own
			// semicolon.
			out.write(rs.getInt(col++) + ""); // id
			Date d = rs.getTimestamp(col++);
			out.write(";" + df_ddmmyyhhmm.format(d)); // Termin
			out.write(";" + rs.getInt(col++)); // kunde_nummer
			out.write(";" + csvEscape(rs.getString(col++))); // fahrzeug_fahrgestellnummer
			out.write(";" + csvEscape(rs.getString(col++))); // text
			out.write(";" + csvEscape(rs.getString(col++))); // bemerkung
			// The integer read here is written into the kalender_id column. Like every getInt, SQL
			// NULL comes out as 0.
			out.write(";" + rs.getInt(col++)); // kalender_id
			out.write(";" + csvEscape(rs.getString(col++))); // anlage_durch
			d = rs.getTimestamp(col++);
			out.write(";" + (d != null ? df_ddmmyyhhmmss.format(d) : "")); // anlage_am
			out.write(";" + csvEscape(rs.getString(col++))); // letzte_aenderung_durch
			d = rs.getTimestamp(col++);
			out.write(";" + (d != null ? df_ddmmyyhhmmss.format(d) : "")); // letzte_aenderung_am
			out.newLine();
		}
		// Counts data rows only, without the header. The delta job deletes the file when this is
		// zero.
		return count;
	}

	/**
	 * Erstellt den Export der Kunden
	 *
	 * @param rs
	 *            Das ResultSet
	 * @param out
	 *            Der Writer zum Schreiben
	 * @throws IOException
	 * @throws SQLException
	 */
	private int exportCustomers(ResultSet rs, BufferedWriter out) throws IOException, SQLException {
		// Schreibe die Kopfzeile
		out.write("kdnr;" //
				+ "kundentyp;" // 
				+ "suchbegriff;" // 
				+ "plz_stadt;" // 
				+ "plz_postfach;" // 
				+ "name1;" // 
				+ "name2;" // 
				+ "strasse;" // 
				+ "ort;" // 
				+ "land;" // 
				+ "postfach;" // 
				+ "telefon_privat;" // 
				+ "telefon_geschaeft;" // 
				+ "telefon_mobil;" // 
				+ "fax;" // 
				+ "email;" // 
				+ "anrede;" // 
				+ "geburtsdatum;" // 
				+ "geburtsort;" // 
				+ "egauslaender;" // 
				+ "ustid;" // 
				+ "datenschutzerklaerung;" // 
				+ "datenschutzerklaerung_am;" // 
				+ "datenschutzerklaerung_post;" // 
				+ "datenschutzerklaerung_mail;" // 
				+ "datenschutzerklaerung_telefon;" // 
				+ "datenschutzerklaerung_mobil;" // 
				+ "berufsbezeichnung;" // 
				+ "briefanrede;" // 
				+ "briefanredename;" // 
				+ "kundenart;" // 
				+ "kundenart_text;" // 
				+ "kennung;" // 
				+ "letzter_auftrag_am;" // 
				+ "letzter_auftrag_wert;" // 
				+ "verkaeufernummer;" // 
				+ "serviceberater;" // 
				+ "anlage_durch;" // 
				+ "anlage_am;" // 
				+ "letzte_aenderung_durch;" // 
				+ "letzte_aenderung_am;" // 
				+ "kundentyp");
		// The header ends with kundentyp a second time, matching the repeated column at the end of
		// the customer SELECTs.
		out.newLine();
		int col = 1;
		int count = 0;
		// Each row reads the columns in SELECT order. A change to either customer query must keep
		// this order.
		while (rs.next()) {
			count++;
			col = 1;
			// getInt returns 0 for SQL NULL, so a missing number appears as 0 and not as an empty
			// field.
			out.write(rs.getInt(col++) + ""); // kdnr;
			out.write(";" + csvEscape(rs.getString(col++))); // kundentyp;
			out.write(";" + csvEscape(rs.getString(col++))); // suchbegriff;
			out.write(";" + csvEscape(rs.getString(col++))); // plz_stadt;
			out.write(";" + csvEscape(rs.getString(col++))); // plz_postfach;
			out.write(";" + csvEscape(rs.getString(col++))); // name1;
			out.write(";" + csvEscape(rs.getString(col++))); // name2;
			out.write(";" + csvEscape(rs.getString(col++))); // strasse;
			out.write(";" + csvEscape(rs.getString(col++))); // ort;
			out.write(";" + csvEscape(rs.getString(col++))); // land;
			out.write(";" + csvEscape(rs.getString(col++))); // postfach;
			out.write(";" + csvEscape(rs.getString(col++))); // telefon_privat;
			out.write(";" + csvEscape(rs.getString(col++))); // telefon_geschaeft;
			out.write(";" + csvEscape(rs.getString(col++))); // telefon_mobil;
			out.write(";" + csvEscape(rs.getString(col++))); // fax;
			out.write(";" + csvEscape(rs.getString(col++))); // email;
			out.write(";" + csvEscape(rs.getString(col++))); // anrede;
			// Dates from getDate that are NULL become empty fields; others are written as
			// dd.MM.yyyy.
			Date d = rs.getDate(col++);
			out.write(";" + (d != null ? df_ddmmyy.format(d) : "")); // geburtsdatum;
			out.write(";" + csvEscape(rs.getString(col++))); // geburtsort;
			// Booleans are written as the words true or false, and SQL NULL reads as false.
			out.write(";" + rs.getBoolean(col++)); // egauslaender;
			out.write(";" + csvEscape(rs.getString(col++))); // ustid;
			out.write(";" + rs.getBoolean(col++)); // datenschutzerklaerung;
			d = rs.getDate(col++);
			out.write(";" + (d != null ? df_ddmmyy.format(d) : "")); // datenschutzerklaerung_am;
			out.write(";" + rs.getBoolean(col++)); // datenschutzerklaerung_post;
			out.write(";" + rs.getBoolean(col++)); // datenschutzerklaerung_mail;
			out.write(";" + rs.getBoolean(col++)); // datenschutzerklaerung_telefon;
			out.write(";" + rs.getBoolean(col++)); // datenschutzerklaerung_mobil;
			out.write(";" + csvEscape(rs.getString(col++))); // berufsbezeichnung;
			out.write(";" + csvEscape(rs.getString(col++))); // briefanrede;
			out.write(";" + csvEscape(rs.getString(col++))); // briefanredename;
			// Integer codes, where NULL becomes 0 as with every getInt.
			out.write(";" + rs.getInt(col++)); // kundenart;
			out.write(";" + csvEscape(rs.getString(col++))); // kundenart_text;
			out.write(";" + rs.getInt(col++)); // kennung;
			d = rs.getDate(col++);
			out.write(";" + (d != null ? df_ddmmyy.format(d) : "")); // letzter_auftrag_am;
			// The amount goes through double and Double.toString, so 1234.5 appears as 1234.5 and
			// not in the 0.00 format used for vehicle prices.
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // letzter_auftrag_wert;
			out.write(";" + rs.getInt(col++)); // verkaeufernummer;
			out.write(";" + rs.getInt(col++)); // serviceberater;
			out.write(";" + csvEscape(rs.getString(col++))); // anlage_durch;
			d = rs.getTimestamp(col++);
			out.write(";" + (d != null ? df_ddmmyyhhmmss.format(d) : "")); // anlage_am;
			out.write(";" + csvEscape(rs.getString(col++))); // letzte_aenderung_durch;
			d = rs.getTimestamp(col++);
			out.write(";" + (d != null ? df_ddmmyyhhmmss.format(d) : "")); // letzte_aenderung_am;
			// The second kundentyp column closes the row, in line with the header.
			out.write(";" + csvEscape(rs.getString(col++))); // kundentyp
			out.newLine();
		}
		// Number of customer rows written, used by the delta job to decide between keeping and
		// deleting the file.
		return count;
	}

	/**
	 * Erstellt den Export der Fahrzeuge
	 *
	 * @param rs
	 *            Das ResultSet
	 * @param out
	 *            Der Writer zum Schreiben
	 * @throws IOException
	 * @throws SQLException
	 */
	private int exportVehicles(ResultSet rs, BufferedWriter out) throws IOException, SQLException {
		// Schreibe die Kopfzeile
		out.write("kdnr;" //
				+ "vin;" //
				+ "hersteller;" //
				+ "kba;" //
				+ "kba_typ2;" //
				+ "kennzeichen;" //
				+ "kennzeichen_saisonal;" //
				+ "kennzeichen_saisonal_von;" //
				+ "kennzeichen_saisonal_bis;" //
				+ "typenbezeichnung;" //
				+ "karosserie;" //
				+ "anzahl_tueren;" //
				+ "fahrzeugversion;" //
				+ "farbe;" //
				+ "farbraster;" //
				+ "metallic;" //
				+ "polster;" //
				+ "schluesselnummer;" //
				+ "baujahr;" //
				+ "erstzulassung;" //
				+ "folgezulassung;" //
				+ "kw;" //
				+ "hubraum;" //
				+ "anzahl_zylinder;" //
				+ "anzahl_sitze;" //
				+ "anzahl_gaenge;" //
				+ "motor;" //
				+ "motorbezeichnung;" //
				+ "getriebe;" //
				+ "kraftstoff;" //
				+ "fahrzeugart;" //
				+ "kennung;" //
				+ "schadstoffklasse_code;" //
				+ "schadstoffnorm;" //
				+ "feinstaubplakette;" //
				+ "co2;" //
				+ "energieeffizienzklasse;" //
				+ "info;" //
				+ "kennung_modell_arbeitswerte;" //
				+ "radiocode;" //
				+ "notzugang;" //
				+ "bereifung_vorn;" //
				+ "bereifung_hinten;" //
				+ "hu;" //
				+ "bremssonderuntersuchung;" //
				+ "letzter_auftrag_am;" //
				+ "tachostand;" //
				+ "garantie_ende_datum;" //
				+ "garantie_ende_km;" //
				+ "garantie_text;" //
				+ "verkaeufernummer;" //
				+ "herstellergarantie_ablauf;" //
				+ "anlage_durch;" //
				+ "anlage_am;" //
				+ "letzte_aenderung_durch;" //
				+ "letzte_aenderung_am;" //
				+ "art;" //
				+ "einkaufspreis;" //
				+ "verkaufspreis netto;" //
				+ "verkaufspreis brutto;" //
				+ "reserviert;" //
				+ "ordernummer;" //
				+ "vorbesitzer_anzahl");
		// The header has 63 fields. kba_typ2 has no query column, and the trade block has five
		// header fields fed by four query columns.
		out.newLine();
		int col = 1;
		int count = 0;
		while (rs.next()) {
			count++;
			col = 1;
			// The storage type is only read to choose the trade-column branch and is never written
			// itself. Its first character decides, so 'K' selects the customer vehicle branch.
			char lagerart = rs.getString(col++).charAt(0); // lagerart
			int kdnr = rs.getInt(col++); // kdnr
			// Unlike the other integer columns, a NULL kdnr is written as an empty field; wasNull
			// refers to the getInt just before.
			if (rs.wasNull()) {
				out.write(""); // kdnr
			} else {
				out.write(kdnr + ""); // kdnr
			}
			out.write(";" + csvEscape(rs.getString(col++))); // vin
			out.write(";" + csvEscape(rs.getString(col++))); // hersteller
			out.write(";" + csvEscape(rs.getString(col++))); // kba
			// kba_typ2 has no query column and is always empty, so no column index is consumed.
			out.write(";"); // kba_typ2
			out.write(";" + csvEscape(rs.getString(col++))); // kennzeichen
			out.write(";" + rs.getBoolean(col++)); // kennzeichen_saisonal
			out.write(";" + rs.getInt(col++)); // kennzeichen_saisonal_von
			out.write(";" + rs.getInt(col++)); // kennzeichen_saisonal_bis
			out.write(";" + csvEscape(rs.getString(col++))); // typenbezeichnung
			out.write(";" + csvEscape(rs.getString(col++))); // karosserie
			out.write(";" + csvEscape(rs.getString(col++))); // anzahl_tueren
			out.write(";" + csvEscape(rs.getString(col++))); // fahrzeugversion
			out.write(";" + csvEscape(rs.getString(col++))); // farbe
			out.write(";" + rs.getInt(col++)); // farbraster
			out.write(";" + rs.getBoolean(col++)); // metallic
			out.write(";" + csvEscape(rs.getString(col++))); // polster
			out.write(";" + csvEscape(rs.getString(col++))); // schluesselnummer
			Date d = rs.getDate(col++);
			// Build year is written as month and year only, for example 07.2012.
			out.write(";" + (d != null ? df_mmyy.format(d) : "")); // baujahr
			d = rs.getDate(col++);
			out.write(";" + (d != null ? df_ddmmyy.format(d) : "")); // erstzulassung
			d = rs.getDate(col++);
			out.write(";" + (d != null ? df_ddmmyy.format(d) : "")); // folgezulassung
			out.write(";" + rs.getInt(col++)); // kw
			out.write(";" + rs.getInt(col++)); // hubraum
			out.write(";" + rs.getInt(col++)); // anzahl_zylinder
			out.write(";" + rs.getInt(col++)); // anzahl_sitze
			out.write(";" + rs.getInt(col++)); // anzahl_gaenge
			out.write(";" + csvEscape(rs.getString(col++))); // motor
			out.write(";" + csvEscape(rs.getString(col++))); // motorbezeichnung
			out.write(";" + rs.getInt(col++)); // getriebe
			out.write(";" + csvEscape(rs.getString(col++))); // kraftstoff
			out.write(";" + csvEscape(rs.getString(col++))); // fahrzeugart
			out.write(";" + rs.getInt(col++)); // kennung
			out.write(";" + csvEscape(rs.getString(col++))); // schadstoffklasse_code
			out.write(";" + csvEscape(rs.getString(col++))); // schadstoffnorm
			out.write(";" + csvEscape(rs.getString(col++))); // feinstaubplakette
			out.write(";" + rs.getInt(col++)); // co2
			out.write(";" + csvEscape(rs.getString(col++))); // energieeffizienzklasse
			out.write(";" + csvEscape(rs.getString(col++))); // info
			out.write(";" + csvEscape(rs.getString(col++))); // kennung_modell_arbeitswerte
			out.write(";" + csvEscape(rs.getString(col++))); // radiocode
			out.write(";" + csvEscape(rs.getString(col++))); // notzugang
			out.write(";" + csvEscape(rs.getString(col++))); // bereifung_vorn
			out.write(";" + csvEscape(rs.getString(col++))); // bereifung_hinten
			d = rs.getDate(col++);
			// The hu and bremssonderuntersuchung dates use the same month-year format as the build
			// year.
			out.write(";" + (d != null ? df_mmyy.format(d) : "")); // hu
			d = rs.getDate(col++);
			out.write(";" + (d != null ? df_mmyy.format(d) : "")); // bremssonderuntersuchung
			d = rs.getDate(col++);
			out.write(";" + (d != null ? df_ddmmyy.format(d) : "")); // letzter_auftrag_am
			out.write(";" + rs.getInt(col++)); // tachostand
			d = rs.getDate(col++);
			out.write(";" + (d != null ? df_ddmmyy.format(d) : "")); // garantie_ende_datum
			out.write(";" + rs.getInt(col++)); // garantie_ende_km
			out.write(";" + csvEscape(rs.getString(col++))); // garantie_text
			out.write(";" + rs.getInt(col++)); // verkaeufernummer
			d = rs.getDate(col++);
			out.write(";" + (d != null ? df_ddmmyy.format(d) : "")); // herstellergarantie_ablauf
			out.write(";" + csvEscape(rs.getString(col++))); // anlage_durch
			d = rs.getTimestamp(col++);
			out.write(";" + (d != null ? df_ddmmyyhhmmss.format(d) : "")); // anlage_am
			out.write(";" + csvEscape(rs.getString(col++))); // letzte_aenderung_durch
			d = rs.getTimestamp(col++);
			out.write(";" + (d != null ? df_ddmmyyhhmmss.format(d) : "")); // letzte_aenderung_am
			// Only vehicles whose storage type is not 'K' export the trade data. Four query
			// columns (art, purchase price, sales price, reservation date) become five fields:
			// art, purchase price, net price, gross price and reserved.
			if (lagerart != 'K') {
				// Fahrzeugart
				String art = rs.getString(col++);
				// art is written as read, without csvEscape.
				out.write(";" + art);
				// Einkaufspreis
				BigDecimal ek = rs.getBigDecimal(col++);
				// A missing purchase price leaves an empty field and keeps the column count.
				if (ek != null) {
					out.write(";" + df_currency.format(ek));
				} else {
					out.write(";");
				}
				// Verkaufspreise
				BigDecimal vk = rs.getBigDecimal(col++);
				// Net and gross are both derived from the single stored sales price, using the tax
				// rate from Utils.getMWSTSatz.
				if (vk != null) {
					// Berechne den Verkaufspreis
					double vk_brutto = 0;
					double vk_netto = 0;
					if (!"".equals(art)) {
						// For art 4 or 5 the stored price is gross, and tax is taken out only of
						// the margin over the purchase price. At a rate of 19, a price of 11900
						// and a purchase price of 10000: the margin 1900 divided by 1.19 is
						// 1596.64, so net is written as 10303.36 and gross as 11900.00.
						if ("4".equals(art) || "5".equals(art)) {
							// Art 4 und 5: der Verkaufspreis ist bereits brutto
							vk_brutto = vk.doubleValue();
							vk_netto = vk_brutto - (vk_brutto - ek.doubleValue()) / ((Utils.getMWSTSatz() + 100.0) / 100.0);
						} else {
							// Sonstige Arten: der Verkaufspreis ist netto
							vk_brutto = vk.doubleValue() * ((Utils.getMWSTSatz() + 100.0) / 100.0);
							vk_netto = vk.doubleValue();
						}
					}
					// Both amounts use the two-decimal format, net first and then gross, in the
					// order of the header.
					out.write(";" + df_currency.format(vk_netto));
					out.write(";" + df_currency.format(vk_brutto));
				} else {
					// Without a sales price both price fields stay empty.
					out.write(";;");
				}
				// The reserved flag is true exactly when a reservation date is set; the date
				// itself is not written.
				out.write(";" + (rs.getDate(col++) != null)); // VK-Reserviert
			} else {
				// Nichts Spannendes am kundenfahrzeug
				out.write(";");
				// Fixed placeholders keep the row as long as in the trade branch: an empty art,
				// zero for the three prices and false for reserved.
				out.write(";0");
				out.write(";0");
				out.write(";0");
				out.write(";false");
				// Die vier Handelsspalten werden übersprungen
				col += 4;
			}
			// Reads correctly only because both branches leave col just past the four trade
			// columns.
			out.write(";" + csvEscape(rs.getString(col++))); // ordernummer
			// The prior-owner count is read as a short; NULL becomes 0.
			out.write(";" + rs.getShort(col++)); // vorbesitzer_anzahl
			out.newLine();
		}
		// Number of vehicle rows written, whichever branch each row took.
		return count;
	}

	/**
	 * Erstellt den Export der Rechnungsdaten. Zu jeder Rechnung werden die
	 * Texte der Positionen über eine eigene Abfrage ermittelt.
	 *
	 * @param rs
	 *            Das ResultSet
	 * @param out
	 *            Die Datei zum Schreiben
	 * @param c
	 *            Die Connection für Hilfsaufrufe
	 * @param firma
	 *            Die Firma der Rechnungen, auf die sich die Positionen beziehen
	 * @throws IOException
	 * @throws SQLException
	 */
	private int exportWorkshopInvoices(ResultSet rs, BufferedWriter out, Connection c, int firma)
			throws IOException, SQLException {
		// Schreibe die Kopfzeile
		out.write("nummer;" // 1
				+ "kennzeichen;" // 2
				+ "kdnr;" // 3
				+ "belegart;" // 4
				+ "datum;" // 5
				+ "rechnungs_nummer;" // 6
				+ "rechnungs_datum;" // 7
				+ "name1;" // 8
				+ "name2;" // 9
				+ "strasse;" // 10
				+ "land;" // 11
				+ "plz;" // 12
				+ "ort;" // 13
				+ "anrede;" // 14
				+ "telefon_privat;" // 15
				+ "telefon_geschaeft;" // 16
				+ "telefon_mobile;" // 17
				+ "fax;" // 18
				+ "kundenart;" // 19
				+ "kontoart;" // 20
				+ "kundenkennung;" // 21
				+ "ustid_aus_auko;" // 22
				+ "ustid;" // 23
				+ "egauslaender;" // 24
				+ "kleinmaterial;" // 25
				+ "vin;" // 26
				+ "typenbezeichnung;" // 27
				+ "tachostand;" // 28
				+ "ordernummer;" // 29
				+ "motor;" // 30
				+ "hubraum;" // 31
				+ "farbe;" // 32
				+ "baujahr;" // 33
				+ "herstellercode;" // 34
				+ "annehmer;" // 35
				+ "bereich;" // 36
				+ "mwst_fest;" // 37
				+ "direktannahme;" // 38
				+ "monteur;" // 39
				+ "wert_aw_positionen;" // 40
				+ "wert_incl_mwst;" // 41
				+ "wert_excl_mwst;" // 42
				+ "wert_kleinmaterial;" // 43
				+ "endbetrag;" // 44
				+ "status;" // 45
				+ "steuer_1_mwst_schluessel;" // 46
				+ "steuer_1_mwst_satz;" // 47
				+ "steuer_1_mwst_verwaltung;" // 48
				+ "steuer_1_mwst_betrag;" // 49
				+ "steuer_2_mwst_schluessel;" // 50
				+ "steuer_2_mwst_satz;" // 51
				+ "steuer_2_mwst_verwaltung;" // 52
				+ "steuer_2_mwst_betrag;" // 53
				+ "steuer_3_mwst_schluessel;" // 54
				+ "steuer_3_mwst_satz;" // 55
				+ "steuer_3_mwst_verwaltung;" // 56
				+ "steuer_3_mwst_betrag;" // 57
				+ "steuer_4_mwst_schluessel;" // 58
				+ "steuer_4_mwst_satz;" // 59
				+ "steuer_4_mwst_verwaltung;" // 60
				+ "steuer_4_mwst_betrag;" // 61
				+ "steuer_5_mwst_schluessel;" // 62
				+ "steuer_5_mwst_satz;" // 63
				+ "steuer_5_mwst_verwaltung;" // 64
				+ "steuer_5_mwst_betrag;" // 65
				+ "steuer_6_mwst_schluessel;" // 66
				+ "steuer_6_mwst_satz;" // 67
				+ "steuer_6_mwst_verwaltung;" // 68
				+ "steuer_6_mwst_betrag;" // 69
				+ "steuer_7_mwst_schluessel;" // 70
				+ "steuer_7_mwst_satz;" // 71
				+ "steuer_7_mwst_verwaltung;" // 72
				+ "steuer_7_mwst_betrag;" // 73
				+ "steuer_8_mwst_schluessel;" // 74
				+ "steuer_8_mwst_satz;" // 75
				+ "steuer_8_mwst_verwaltung;" // 76
				+ "steuer_8_mwst_betrag;" // 77
				+ "steuer_9_mwst_schluessel;" // 78
				+ "steuer_9_mwst_satz;" // 79
				+ "steuer_9_mwst_verwaltung;" // 80
				+ "steuer_9_mwst_betrag;" // 81
				+ "steuer_10_mwst_schluessel;" // 82
				+ "steuer_10_mwst_satz;" // 83
				+ "steuer_10_mwst_verwaltung;" // 84
				+ "steuer_10_mwst_betrag;" // 85
				+ "festpreis_merker;" // 86
				+ "festpreis;" // 87
				+ "festpreis_teile;" // 88
				+ "festpreis_aw;" // 89
				+ "storno;" // 90
				+ "monteur_1;" // 91
				+ "monteur_2;" // 92
				+ "monteur_3;" // 93
				+ "gutschrift_fuer_renr;" // 94
				+ "gutschrift_in_renr;" // 95
				+ "gutschrift_durch;" // 96
				+ "abweichende_lieferadresse_kdnr;" // 97
				+ "rechnung_kdnr;" // 98
				+ "rechnung_name1;" // 99
				+ "rechnung_name2;" // 100
				+ "rechnung_strasse;" // 101
				+ "rechnung_land;" // 102
				+ "rechnung_plz;" // 103
				+ "rechnung_ort;" // 104
				+ "rechnung_telefon_privat;" // 105
				+ "rechnung_telefon_geschaeft;" // 106
				+ "rechnung_anrede;" // 107
				+ "rechnung_ustid;" // 108
				+ "rechnung_egauslaender;" // 109
				+ "positionen"); // 110
		// The header lists 110 fields. The last, positionen, is not a column of the header query
		// but the result of the per-invoice subquery.
		out.newLine();
		int col = 1;
		// Reset for every invoice, so an invoice without matching positions gets an empty field
		// and not the text of the previous one.
		String positionen = "";
		int nummer = 0;
		int count = 0;

		while (rs.next()) {
			count++;
			col = 1;
			// The invoice number is read first and used both as the first field and as the key of
			// the position subquery.
			nummer = rs.getInt(col++);
			positionen = "";
			// Joins positions to their header and keeps those with positionsart1 M or T. Each
			// position becomes its text followed by its four description lines joined by line
			// feeds with trailing line feeds trimmed, and all positions are joined by line feeds.
			// Text A with lines x and three empty ones gives Ax. A second position with text B and
			// lines y and z gives By plus line feed plus z, so the result is Ax, line feed, By,
			// line feed, z.
			String subQuery = "SELECT string_agg(concat(text, TRIM(TRAILING chr(10) FROM concat(bezeichnung_1, chr(10), bezeichnung_2, chr(10), bezeichnung_3, chr(10), bezeichnung_4))), chr(10)) FROM mirror_invoice_header AS header JOIN mirror_invoice_position AS pos ON header.firma = pos.firma AND header.nummer = pos.nummer WHERE pos.positionsart1 IN ('M', 'T') " //
					+ "   AND header.firma = " + firma + " AND header.nummer = " + nummer + " " //
					+ "GROUP BY header.nummer;";
			// A second statement runs on the same connection while the header ResultSet is still
			// open; it is closed after each invoice.
			try (Statement stmtSubquery = c.createStatement()) {
				ResultSet subquery = stmtSubquery.executeQuery(subQuery);
				// GROUP BY on the invoice number yields at most one row. With no matching
				// positions there is no row, and positionen stays empty.
				if (subquery.next()) {
					positionen = subquery.getString(1);
				}
			}

			// The number read before the subquery opens the record.
			out.write(nummer + ""); // nummer;
			out.write(";" + csvEscape(rs.getString(col++))); // "kennzeichen;" // 2
			// Numeric fields such as kdnr and belegart come from getInt, so NULL becomes 0.
			out.write(";" + rs.getInt(col++)); // "kdnr;" // 3
			out.write(";" + rs.getInt(col++)); // "belegart;" // 4
			Date d = rs.getDate(col++);
			// Invoice and posting dates are written as dd.MM.yyyy or left empty when NULL.
			out.write(";" + (d != null ? df_ddmmyy.format(d) : "")); // "datum;" // 5
			out.write(";" + rs.getInt(col++)); // "rechnungs_nummer;" // 6
			d = rs.getDate(col++);
			out.write(";" + (d != null ? df_ddmmyy.format(d) : "")); // "rechnungs_datum;" // 7
			out.write(";" + csvEscape(rs.getString(col++))); // "name1;" // 8
			out.write(";" + csvEscape(rs.getString(col++))); // "name2;" // 9
			out.write(";" + csvEscape(rs.getString(col++))); // "strasse;" // 10
			out.write(";" + csvEscape(rs.getString(col++))); // "land;" // 11
			out.write(";" + csvEscape(rs.getString(col++))); // "plz;" // 12
			out.write(";" + csvEscape(rs.getString(col++))); // "ort;" // 13
			out.write(";" + csvEscape(rs.getString(col++))); // "anrede;" // 14
			out.write(";" + csvEscape(rs.getString(col++))); // "telefon_privat;" // 15
			out.write(";" + csvEscape(rs.getString(col++))); // "telefon_geschaeft;" // 16
			out.write(";" + csvEscape(rs.getString(col++))); // "telefon_mobile;" // 17
			out.write(";" + csvEscape(rs.getString(col++))); // "fax;" // 18
			out.write(";" + rs.getInt(col++)); // "kundenart;" // 19
			out.write(";" + rs.getInt(col++)); // "kontoart;" // 20
			out.write(";" + rs.getInt(col++)); // "kundenkennung;" // 21
			out.write(";" + csvEscape(rs.getString(col++))); // "ustid_aus_auko;" // 22
			out.write(";" + csvEscape(rs.getString(col++))); // "ustid;" // 23
			out.write(";" + csvEscape(rs.getString(col++))); // "egauslaender;" // 24
			out.write(";" + csvEscape(rs.getString(col++))); // "kleinmaterial;" // 25
			out.write(";" + csvEscape(rs.getString(col++))); // "vin;" // 26
			out.write(";" + csvEscape(rs.getString(col++))); // "typenbezeichnung;" // 27
			out.write(";" + rs.getInt(col++)); // "tachostand;" // 28
			out.write(";" + csvEscape(rs.getString(col++))); // "ordernummer;" // 29
			out.write(";" + csvEscape(rs.getString(col++))); // "motor;" // 30
			out.write(";" + rs.getInt(col++)); // "hubraum;" // 31
			out.write(";" + csvEscape(rs.getString(col++))); // "farbe;" // 32
			d = rs.getDate(col++);
			// Build year in month-year form, as in the vehicle export.
			out.write(";" + (d != null ? df_mmyy.format(d) : "")); // "baujahr;" // 33
			out.write(";" + csvEscape(rs.getString(col++))); // "herstellercode;" // 34
			out.write(";" + rs.getInt(col++)); // "annehmer;" // 35
			out.write(";" + rs.getInt(col++)); // "bereich;" // 36
			out.write(";" + csvEscape(rs.getString(col++))); // "mwst_fest;" // 37
			out.write(";" + csvEscape(rs.getString(col++))); // "direktannahme;" // 38
			out.write(";" + rs.getInt(col++)); // "monteur;" // 39
			// Amounts are written as raw doubles, for example 1234.5, without the two-decimal
			// currency format.
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "wert_aw_positionen;" // 40
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "wert_incl_mwst;" // 41
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "wert_excl_mwst;" // 42
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "wert_kleinmaterial;" // 43
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "endbetrag;" // 44
			out.write(";" + rs.getInt(col++)); // "status;" // 45
			// Ten blocks of four columns follow, one per tax slot: key, rate, administration and
			// amount. The rate is read as an integer, so 19 is written as 19.
			out.write(";" + rs.getInt(col++)); // "steuer_1_mwst_schluessel;" // 46
			out.write(";" + rs.getInt(col++)); // "steuer_1_mwst_satz;" // 47
			out.write(";" + rs.getInt(col++)); // "steuer_1_mwst_verwaltung;" // 48
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "steuer_1_mwst_betrag;" // 49
			out.write(";" + rs.getInt(col++)); // "steuer_2_mwst_schluessel;" // 50
			out.write(";" + rs.getInt(col++)); // "steuer_2_mwst_satz;" // 51
			out.write(";" + rs.getInt(col++)); // "steuer_2_mwst_verwaltung;" // 52
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "steuer_2_mwst_betrag;" // 53
			out.write(";" + rs.getInt(col++)); // "steuer_3_mwst_schluessel;" // 54
			out.write(";" + rs.getInt(col++)); // "steuer_3_mwst_satz;" // 55
			out.write(";" + rs.getInt(col++)); // "steuer_3_mwst_verwaltung;" // 56
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "steuer_3_mwst_betrag;" // 57
			out.write(";" + rs.getInt(col++)); // "steuer_4_mwst_schluessel;" // 58
			out.write(";" + rs.getInt(col++)); // "steuer_4_mwst_satz;" // 59
			out.write(";" + rs.getInt(col++)); // "steuer_4_mwst_verwaltung;" // 60
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "steuer_4_mwst_betrag;" // 61
			out.write(";" + rs.getInt(col++)); // "steuer_5_mwst_schluessel;" // 62
			out.write(";" + rs.getInt(col++)); // "steuer_5_mwst_satz;" // 63
			out.write(";" + rs.getInt(col++)); // "steuer_5_mwst_verwaltung;" // 64
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "steuer_5_mwst_betrag;" // 65
			out.write(";" + rs.getInt(col++)); // "steuer_6_mwst_schluessel;" // 66
			out.write(";" + rs.getInt(col++)); // "steuer_6_mwst_satz;" // 67
			out.write(";" + rs.getInt(col++)); // "steuer_6_mwst_verwaltung;" // 68
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "steuer_6_mwst_betrag;" // 69
			out.write(";" + rs.getInt(col++)); // "steuer_7_mwst_schluessel;" // 70
			out.write(";" + rs.getInt(col++)); // "steuer_7_mwst_satz;" // 71
			out.write(";" + rs.getInt(col++)); // "steuer_7_mwst_verwaltung;" // 72
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "steuer_7_mwst_betrag;" // 73
			out.write(";" + rs.getInt(col++)); // "steuer_8_mwst_schluessel;" // 74
			out.write(";" + rs.getInt(col++)); // "steuer_8_mwst_satz;" // 75
			out.write(";" + rs.getInt(col++)); // "steuer_8_mwst_verwaltung;" // 76
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "steuer_8_mwst_betrag;" // 77
			out.write(";" + rs.getInt(col++)); // "steuer_9_mwst_schluessel;" // 78
			out.write(";" + rs.getInt(col++)); // "steuer_9_mwst_satz;" // 79
			out.write(";" + rs.getInt(col++)); // "steuer_9_mwst_verwaltung;" // 80
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "steuer_9_mwst_betrag;" // 81
			out.write(";" + rs.getInt(col++)); // "steuer_10_mwst_schluessel;" // 82
			out.write(";" + rs.getInt(col++)); // "steuer_10_mwst_satz;" // 83
			out.write(";" + rs.getInt(col++)); // "steuer_10_mwst_verwaltung;" // 84
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "steuer_10_mwst_betrag;" // 85
			out.write(";" + csvEscape(rs.getString(col++))); // "festpreis_merker;" // 86
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "festpreis;" // 87
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "festpreis_teile;" // 88
			out.write(";" + rs.getBigDecimal(col++).doubleValue()); // "festpreis_aw;" // 89
			// storno, the three mechanic columns and the two credit note numbers are integers,
			// with NULL written as 0.
			out.write(";" + rs.getInt(col++)); // "storno;" // 90
			out.write(";" + rs.getInt(col++)); // "monteur_1;" // 91
			out.write(";" + rs.getInt(col++)); // "monteur_2;" // 92
			out.write(";" + rs.getInt(col++)); // "monteur_3;" // 93
			out.write(";" + rs.getInt(col++)); // "gutschrift_fuer_renr;" // 94
			out.write(";" + rs.getInt(col++)); // "gutschrift_in_renr;" // 95
			out.write(";" + csvEscape(rs.getString(col++))); // "gutschrift_durch;" // 96
			out.write(";" + rs.getInt(col++)); // "abweichende_lieferadresse_kdnr;" // 97
			out.write(";" + rs.getInt(col++)); // "rechnung_kdnr;" // 98
			out.write(";" + csvEscape(rs.getString(col++))); // "rechnung_name1;" // 99
			out.write(";" + csvEscape(rs.getString(col++))); // "rechnung_name2;" // 100
			out.write(";" + csvEscape(rs.getString(col++))); // "rechnung_strasse;" // 101
			out.write(";" + csvEscape(rs.getString(col++))); // "rechnung_land;" // 102
			out.write(";" + csvEscape(rs.getString(col++))); // "rechnung_plz;" // 103
			out.write(";" + csvEscape(rs.getString(col++))); // "rechnung_ort;" // 104
			out.write(";" + csvEscape(rs.getString(col++))); // "rechnung_telefon_privat;" // 105
			out.write(";" + csvEscape(rs.getString(col++))); // "rechnung_telefon_geschaeft;" // 106
			out.write(";" + csvEscape(rs.getString(col++))); // "rechnung_anrede;" // 107
			out.write(";" + csvEscape(rs.getString(col++))); // "rechnung_ustid;" // 108
			out.write(";" + csvEscape(rs.getString(col++))); // "rechnung_egauslaender;" // 109
			// The joined position texts go last. Because they usually contain line feeds,
			// csvEscape quotes them.
			out.write(";" + csvEscape(positionen)); // "positionen;" // 110
			out.newLine();
		}
		// Number of invoice rows written; doDailyJob does not use it.
		return count;
	}

	/**
	 * Führt den Delta-Export der seit dem letzten Export geänderten Kunden,
	 * Fahrzeuge und Termine für alle aktivierten Firmen durch.
	 */
	@SuppressWarnings("resource")
	protected void doDeltaJob() throws CatchException {
		// Hole die Bezugsdaten
		LocalDateTime now = LocalDateTime.now();
		// A delta is meaningful only after a full export exists, so without the daily timestamp
		// the job ends at once and stores no delta base.
		Date lastDailyExportDate = settings.getDate(PROPERTY_LAST_DAILY_EXPORT);
		LocalDateTime lastDailyExport = null;
		if (lastDailyExportDate != null) {
			lastDailyExport = DateUtils.asLocalDateTime(lastDailyExportDate);
		} else {
			logger.debug("Es wurde bisher noch kein Tages-Export durchgeführt. Es wird kein Delta erzeugt");
			return;
		}
		// Hole die Deltabasis
		LocalDateTime lastDeltaExport = DateUtils
				.asLocalDateTime(settings.getDate(PROPERTY_LAST_DELTA_EXPORT, new Date(0)));
		// Der spätere der beiden Zeitpunkte ist die Basis des Deltas
		LocalDateTime thisDeltaExport = null;
		// The later of the two stamps is the base. After a daily run started at 06:00 and a last
		// delta at 19:55 the evening before, the base is 06:00. A delta run started at 07:00 then
		// stores 07:00, which becomes the next base.
		if (lastDailyExport.isAfter(lastDeltaExport)) {
			thisDeltaExport = lastDailyExport;
		} else {
			thisDeltaExport = lastDeltaExport;
		}

		// The same engine check as in the daily job. On failure the delta base stays unchanged, so
		// the next run covers the missed period.
		DatabaseEngine dbServer = serverContext.getDatabaseEngine();
		DMSMirrorEngine mirrorServer = dbServer == null ? null : dbServer.getDmsMirrorEngine();
		if (dbServer == null || mirrorServer == null || !mirrorServer.isMirrorAvailable()) {
			logger.error("Der Datanbankserver und/oder der MirrorServer ist nicht aktiv. Ein Export kann nicht durchgeführt werden");
			return;
		}

		// Names the file being written, for the IOException log message.
		File exportFile = null;
		// Unterverzeichnis für den Deltaexport
		File exportPath = this.exportPath.resolve("delta").toFile();
		// The lock from LockContext.getSharedLock is held for the whole delta run and released in
		// the finally.
		Lock lock = LockContext.getSharedLock();
		lock.lock();
		// One connection is used for all companies of this run.
		try (Connection c = dbServer.getConnection()) {
			// The "delta" directory is created or checked before the first file.
			FileUtils.checkOrCreateDir(exportPath);
			// Updaten der Daten im MirrorServer
			mirrorServer.updataData(MirrorData.CUSTOMER, MirrorData.VEHICLE, MirrorData.APPOINTMENT);
			// Iterates a snapshot of the activated companies, as in the daily job.
			for (Integer firma : activatedCompaniesCopy()) {
				// The same columns and filters as the daily customer query, plus
				// letzte_aenderung_am >= base. The column order must stay identical because both
				// are written by exportCustomers.
				String sql = "SELECT" + "	kdnr," // kdnr
						+ "   kundentyp, " // kundentyp
						+ " 	suchbegriff," // suchbegriff
						+ "	plz_stadt," // plz_stadt
						+ "	plz_postfach," // plz_postfach
						+ "	name1," // name1
						+ "	name2," // name2
						+ "	strasse," // strasse
						+ "	ort," // ort
						+ "	land," // land
						+ "	postfach," // postfach
						+ "	telefon_privat," // telefon_privat
						+ "	telefon_geschaeft," // telefon_geschaeft
						+ "	telefon_mobil," // telefon_mobil
						+ "	fax," // fax
						+ "	email," // email
						+ "	mirror_salutation_address.anrede," // anrede
						+ "	geburtsdatum," // geburtsdatum
						+ "	geburtsort," // geburtsort
						+ "	egauslaender," // egauslaender
						+ "	ustid," // ustid
						+ "	datenschutzerklaerung," // datenschutzerklaerung
						+ "	datenschutzerklaerung_am," // datenschutzerklaerung_am
						+ "	datenschutzerklaerung_post," // datenschutzerklaerung_post
						+ "	datenschutzerklaerung_mail," // datenschutzerklaerung_mail
						+ "	datenschutzerklaerung_telefon," // datenschutzerklaerung_telefon
						+ "	datenschutzerklaerung_mobil," // datenschutzerklaerung_mobil
						+ "	berufsbezeichnung," // berufsbezeichnung
						+ "	mirror_salutation_letter.anrede AS briefanrede," // briefanrede
						+ "	briefanredename," // briefanredename
						+ "	kundenart," // kundenart
						+ "	kundenart_text," // kundenart_text
						+ "	kennung," // kennung
						+ "	letzter_auftrag_am," // letzter_auftrag_am
						+ "	letzter_auftrag_wert," // letzter_auftrag_wert
						+ "	verkaeufernummer," // verkaeufernummer
						+ "	serviceberater," // serviceberater
						+ "	anlage_durch," // anlage_durch
						+ "	anlage_am," // anlage_am
						+ "	letzte_aenderung_durch," // letzte_aenderung_durch
						+ "	letzte_aenderung_am," // letzte_aenderung_am
						+ "    kundentyp " //
						+ "FROM" // Ende Select
						+ "	mirror_customer " //
						+ "   LEFT JOIN mirror_salutation_address ON mirror_customer.anrede = mirror_salutation_address.id AND mirror_customer.firma = mirror_salutation_address.firma" //
						+ "   LEFT JOIN mirror_salutation_letter ON mirror_customer.briefanrede = mirror_salutation_letter.id AND mirror_customer.firma = mirror_salutation_letter.firma " //
						+ "WHERE " // Anfang der Where-Klausel
						+ "	mirror_customer.firma = ? " //
						+ "	AND mirror_customer.deleted = FALSE " // deleted
						+ "   AND (mirror_customer.anlage_am > (NOW() - INTERVAL '1 YEAR') OR mirror_customer.letzter_auftrag_am > (NOW() - INTERVAL '10 YEAR')) " //
						+ "   AND letzte_aenderung_am >= ? "
						// letzte_aenderung_am
						+ "ORDER BY mirror_customer.kdnr";
				// count and exportFile are reset before each of the three exports, so each finally
				// block judges only its own file.
				int count = 0;
				exportFile = null;
				// The finally below also runs when the query or the writing throws, before the
				// exception reaches the outer handlers.
				try (PreparedStatement ps = c.prepareStatement(sql)) {
					ps.setInt(1, firma);
					// The base is bound as a timestamp; with >= a row changed exactly at the base
					// instant is exported again.
					ps.setTimestamp(2, DateUtils.asSQLTimestamp(thisDeltaExport));
					ResultSet rs = ps.executeQuery();
					// The file name carries the start time of this run, so files from successive
					// runs do not overwrite each other. All files of one run share the same stamp.
					exportFile = new File(exportPath,
							"kunden_firma_" + firma + "_" + now.format(DateUtils.dateTimeFormatter_yyyyMMddHHmmss) + ".csv");
					logger.debug("Starte den Kunden-Export nach " + exportFile.getAbsolutePath());
					try (BufferedWriter out = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(exportFile), "ISO8859-1"))) { //$NON-NLS-1$
						count = exportCustomers(rs, out);
					}
				} finally {
					// An empty result, or a failure before any row was counted, deletes the file.
					// Only a file with at least one row is kept and registered as a trace file.
					if (count == 0 && exportFile != null) {
						exportFile.delete();
					} else if (count > 0) {
						// Die Trace-Datei muss hinterlegt werden.
						try {
							getServiceFileServer().createDatabaseFileBuilder().from(exportFile).setCompanyCode(firma)
									.setMediaType("text/csv").setName("kunden_delta.csv")
									.withMetadata(getServiceFileServer().createMetadataBuilder()
											.setDirection(Metadata.Direction.Local).isTraceFile()
											.setInterface(Interface.ID0430).withDescription("Deltaexport Kunden").build())
									.build();
						} catch (DatabaseFileException e) {
							logger.error("Fehler beim Speichern der Trace-Daten in der Datenbank", e);
						}
					}
				}

				// Unlike the daily vehicle query, there is no filter on storage type, customer
				// number or last order: every non-deleted vehicle changed since the base is
				// included.
				sql = "SELECT" // Beginn Select
						+ "   vehicle.lagerart, " // lagerart
						+ "	vehicle.kdnr," // kdnr
						+ "	vehicle.vin," // vin
						+ "	vehicle.hersteller," // hersteller
						+ "	vehicle.kba," // kba
						+ "	vehicle.kennzeichen," // kennzeichen
						+ "	vehicle.kennzeichen_saisonal," // kennzeichen_saisonal
						+ "	vehicle.kennzeichen_saisonal_von," // kennzeichen_saisonal_von
						+ "	vehicle.kennzeichen_saisonal_bis," // kennzeichen_saisonal_bis
						+ "	vehicle.typenbezeichnung," // typenbezeichnung
						+ "	vehicle.karosserie," // karosserie
						+ "	vehicle.anzahl_tueren," // anzahl_tueren
						+ "	vehicle.fahrzeugversion," // fahrzeugversion
						+ "	vehicle.farbe," // farbe
						+ "	vehicle.farbraster," // farbraster
						+ "	vehicle.metallic," // metallic
						+ "	vehicle.polster," // polster
						+ "	vehicle.schluesselnummer," // schluesselnummer
						+ "	vehicle.baujahr," // baujahr
						+ "	vehicle.erstzulassung," // erstzulassung
						+ "	vehicle.folgezulassung," // folgezulassung
						+ "	vehicle.kw," // kw
						+ "	vehicle.hubraum," // hubraum
						+ "	vehicle.anzahl_zylinder," // anzahl_zylinder
						+ "	vehicle.anzahl_sitze, " // anzahl_sitze
						+ "	vehicle.anzahl_gaenge," // anzahl_gaenge
						+ "	vehicle.motor," // motor
						+ "	vehicle.motorbezeichnung," // motorbezeichnung
						+ "	vehicle.getriebe," // getriebe
						+ "	vehicle.kraftstoff," // kraftstoff
						+ "	vehicle.fahrzeugart," // fahrzeugart
						+ "	vehicle.kennung," // kennung
						+ "	vehicle.schadstoffklasse_code," // schadstoffklasse_code
						+ "	vehicle.schadstoffnorm," // schadstoffnorm
						+ "	vehicle.feinstaubplakette," // feinstaubplakette
						+ "	vehicle.co2," // co2
						+ "	vehicle.energieeffizienzklasse," // energieeffizienzklasse
						+ "	vehicle.info," // info
						+ "	vehicle.kennung_modell_arbeitswerte," // kennung_modell_arbeitswerte
						+ "	vehicle.radiocode," // radiocode
						+ "	vehicle.notzugang," // notzugang
						+ "	vehicle.bereifung_vorn," // bereifung_vorn
						+ "	vehicle.bereifung_hinten," // bereifung_hinten
						+ "	vehicle.hu," // hu
						+ "	vehicle.bremssonderuntersuchung," // bremssonderuntersuchung
						+ "	vehicle.letzter_auftrag_am," // letzter_auftrag_am
						+ "	vehicle.tachostand," // tachostand
						+ "	vehicle.garantie_ende_datum," // garantie_ende_datum
						+ "	vehicle.garantie_ende_km," // garantie_ende_km
						+ "	vehicle.garantie_text," // garantie_text
						+ "	vehicle.verkaeufernummer," // verkaeufernummer
						+ "	vehicle.herstellergarantie_ablauf," // herstellergarantie_ablauf
						+ "	vehicle.anlage_durch, " // anlage_durch
						+ "	vehicle.anlage_am, " // anlage_am
						+ "	vehicle.letzte_aenderung_durch, " // letzte_aenderung_durch
						+ "	vehicle.letzte_aenderung_am, " // letzte_aenderung_am
						+ "	vehicle.ngwa_art, " // eigenschaft ngwa_art
						+ "	vehicle.ngwa_einkaufspreis, " // eigenschaft ngwa_einkaufspreis
						+ "	vehicle.ngwa_verkaufspreis, " // eigenschaft ngwa_verkaufspreis
						+ "	vehicle.ngwa_reservierung_datum, " // eigenschaft ngwa_reservierung_datum
						+ "	vehicle.ordernummer, " // ordernummer
						+ "	vehicle.vorbesitzer_anzahl " // Vorbesitzer
						+ "FROM" // Ende Select
						+ "	mirror_vehicle AS vehicle " //
						+ "WHERE " // Anfang der Where-Klausel
						+ "	vehicle.firma = ? " //
						+ "	AND vehicle.deleted = FALSE " //
						+ "   AND letzte_aenderung_am >= ? " //
						+ "ORDER BY kdnr ";
				// Counter and file reset so the vehicle result is judged on its own.
				count = 0;
				exportFile = null;
				try (PreparedStatement ps = c.prepareStatement(sql)) {
					ps.setInt(1, firma);
					ps.setTimestamp(2, DateUtils.asSQLTimestamp(thisDeltaExport));
					ResultSet rs = ps.executeQuery();
					// Timestamped vehicle file name, built from the same start time as the
					// customer file.
					exportFile = new File(exportPath,
							"fahrzeuge_firma_" + firma + "_" + now.format(DateUtils.dateTimeFormatter_yyyyMMddHHmmss) + ".csv");
					logger.debug("Starte den Fahrzeugexport-Export nach " + exportFile.getAbsolutePath());
					try (BufferedWriter out = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(exportFile), "ISO8859-1"))) { //$NON-NLS-1$
						count = exportVehicles(rs, out);
					}
				} finally {
					// Same keep-or-delete rule as for customers: zero rows or an early failure
					// removes the file.
					if (count == 0 && exportFile != null) {
						exportFile.delete();
					} else if (count > 0) {
						// Die Trace-Datei muss hinterlegt werden.
						try {
							getServiceFileServer().createDatabaseFileBuilder().from(exportFile).setCompanyCode(firma)
									.setMediaType("text/csv").setName("fahrzeuge_delta.csv")
									.withMetadata(getServiceFileServer().createMetadataBuilder()
											.setDirection(Metadata.Direction.Local).isTraceFile()
											.setInterface(Interface.ID0430).withDescription("Deltaexport Fahrzeuge").build())
									.build();
						} catch (DatabaseFileException e) {
							logger.error("Fehler beim Speichern der Trace-Daten in der Datenbank", e);
						}
					}
				}

				// Unlike the daily export there is no ten-week window: any non-deleted appointment
				// changed since the base is exported, including past ones.
				sql = "SELECT" //
						+ "	id, " //
						+ "	termin, " //
						+ "	kunde_nummer, " //
						+ "	fahrzeug_fahrgestellnummer, " //
						+ "	text, " //
						+ "	bemerkung, " //
						+ "	nummer, " //
						+ "	anlage_durch, " //
						+ "	anlage_am, " //
						+ "	letzte_aenderung_durch, " //
						+ "	letzte_aenderung_am "//
						+ "FROM " // Ende Select
						+ "	mirror_appointment " //
						+ "WHERE " // Anfang der Where-Klausel
						+ "	mirror_appointment.firma = ? " //
						+ " AND mirror_appointment.deleted = FALSE " //
						+ "   AND letzte_aenderung_am >= ? " //
						+ "ORDER BY mirror_appointment.id";
				// Counter and file reset for the appointment export.
				count = 0;
				exportFile = null;
				try (PreparedStatement ps = c.prepareStatement(sql)) {
					ps.setInt(1, firma);
					ps.setTimestamp(2, DateUtils.asSQLTimestamp(thisDeltaExport));
					ResultSet rs = ps.executeQuery();
					// Timestamped appointment file name for this run.
					exportFile = new File(exportPath,
							"termine_firma_" + firma + "_" + now.format(DateUtils.dateTimeFormatter_yyyyMMddHHmmss) + ".csv");
					logger.debug("Starte den Termin-Export nach " + exportFile.getAbsolutePath());
					try (BufferedWriter out = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(exportFile), "ISO8859-1"))) { //$NON-NLS-1$
						count = exportAppointments(rs, out);
					}
				} finally {
					// The appointment file is kept and traced only when it holds rows.
					if (count == 0 && exportFile != null) {
						exportFile.delete();
					} else if (count > 0) {
						// Die Trace-Datei muss hinterlegt werden.
						try {
							getServiceFileServer().createDatabaseFileBuilder().from(exportFile).setCompanyCode(firma)
									.setMediaType("text/csv").setName("termine_delta.csv")
									.withMetadata(getServiceFileServer().createMetadataBuilder()
											.setDirection(Metadata.Direction.Local).isTraceFile()
											.setInterface(Interface.ID0430).withDescription("Deltaexport Termine").build())
									.build();
						} catch (DatabaseFileException e) {
							logger.error("Fehler beim Speichern der Trace-Daten in der Datenbank", e);
						}
					}
				}
				logger.debug("Export für Firma " + firma + " abgeschlossen");
			}
			// Stores the start time of this run, and only when no exception occurred. Changes made
			// while the run was active are therefore picked up again by the next delta.
			settings.setDate(PROPERTY_LAST_DELTA_EXPORT, DateUtils.asDate(now));
		} catch (EngineException e) {
			// Handlers only log; skipping the settings call leaves the old base, so the next run
			// repeats the whole period.
			logger.error("Fehler beim Update des MirrorServers", e);
		} catch (SQLException e) {
			logger.error("Fehler währen der Datenbankabfrage", e);
		} catch (IOException e) {
			logger.error("Fehler beim schreiben nach '" + exportFile.getAbsolutePath(), e);
		} catch (FileUtilsException e) {
			logger.error("Fehler beim Erzeugen des Ausgabepfads " + exportPath.getAbsolutePath(), e);
		} finally {
			// Released on every path, including the handled exceptions.
			lock.unlock();
		}
		return;
	}

	/**
	 * The activated companies as one consistent copy, so a running export is not disturbed by a
	 * configuration change.
	 */
	private synchronized List<Integer> activatedCompaniesCopy() {
		// Copies under this instance's monitor, the same one that guards disableAll and
		// applyConfiguration, so a job never sees a half-cleared or half-filled list.
		return new ArrayList<>(activatedCompanies);
	}

	/**
	 * Hält sämtliche Jobs an, welche diesem Service zugeordnet sind
	 */
	private synchronized void disableAll() {
		// Jobs are scheduled only when at least one company is active, so an empty list means
		// there is nothing to remove.
		if (activatedCompanies.size() == 0) {
			return;
		}
		// für jede Firma wird die Deaktivierung protokolliert
		for (Integer integer : activatedCompanies) {
			logger.info("Catch für Firma " + integer + " wird deaktiviert");
		}
		// Both jobs are removed; the delta job is still tried only if removing the daily job did
		// not throw.
		try {
			if (dailyCronJobData != null) {
				serverContext.getCronEngine().removeCronJob(dailyCronJobData);
			}
			if (deltaCronJobData != null) {
				serverContext.getCronEngine().removeCronJob(deltaCronJobData);
			}
		} catch (SchedulerException e) {
			logger.error("Fehler beim Abmelden unseren CronJobs", e);
		} finally {
			// Runs even when removing a job throws, so handles and company list always end up
			// empty and the next applyConfiguration starts fresh.
			dailyCronJobData = null;
			deltaCronJobData = null;
			activatedCompanies.clear();
		}
	}

	/**
	 * Frischt die Konfiguration für jede Firma auf
	 * 
	 * @throws CatchException
	 */
	private synchronized void applyConfiguration() throws CatchException {
		// Clears everything first, so only the current flags decide which companies are active.
		// The nested synchronized call reuses the monitor already held.
		disableAll();
		for (Firma firma : serverContext.getDmsEngine().getFirmen()) {
			int firmNr = firma.getFirmenNr();
			// The enabled flag is looked up per company number through the template with the
			// {company} placeholder.
			if (configuration.getBoolean(firmNr, "company[{company}].catch.enabled")) {
				activatedCompanies.add(firmNr);
				logger.info("Catch für Firma " + firmNr + " wird aktiviert");
			}
		}
		// With no enabled company no job is scheduled, and both handles stay null from disableAll.
		if (activatedCompanies.size() > 0) {
			try {
				// The job data map passes this instance to the scheduled daily job under the key
				// "context".
				Map<String, Object> jobDataMap = new HashMap<>();
				jobDataMap.put("context", this);
				// The configured hour is placed into the cron expression. A value of 5 gives "0 0
				// 5 ? * MON-SAT", which fires at 05:00:00 Monday through Saturday. Missed firings
				// are not run later.
				int hourOfDay = configuration.getInteger("catch.export-time");
				dailyCronJobData = serverContext.getCronEngine().addQuarzCronJobFlex(DailyCronJob.class,
						(CronTrigger) TriggerBuilder.newTrigger().withSchedule(
								CronScheduleBuilder.cronSchedule("0 0 " + hourOfDay + " ? * MON-SAT").withMisfireHandlingInstructionDoNothing()).build(),
						jobDataMap);
				// Von 7 bis 19 Uhr alle fünf Minuten
				jobDataMap = new HashMap<>();
				// A separate map is built for the delta job, again holding this instance under
				// "context".
				jobDataMap.put("context", this);
				// The hours field 7-19 includes 19, so the delta fires from 07:00 to 19:55 every
				// five minutes, Monday to Saturday. Missed firings are not caught up.
				deltaCronJobData = serverContext.getCronEngine().addQuarzCronJobFlex(DeltaCronJob.class,
						(CronTrigger) TriggerBuilder.newTrigger().withSchedule(
								CronScheduleBuilder.cronSchedule("0 */5 7-19 ? * MON-SAT").withMisfireHandlingInstructionDoNothing()).build(),
						jobDataMap);
			} catch (SchedulerException e) {
				// If the delta job cannot be scheduled, a daily job added just before stays
				// registered. Its handle is kept, so the next disableAll removes it.
				throw new CatchException("Fehler beim einplanen des CronJobs", e);
			}
		}
	}
}
