/*
 * For one company, updateData imports the customer vehicle export and then the sales vehicle
 * export, each in its own transaction on the engine's Hibernate session. Every entry is parsed
 * straight into a MirrorVehicle and tagged with the company. It is merged unless its change
 * timestamp equals the stored one. Each merge also writes a log entry tied to the saved export
 * file.
 */
package de.pridanex.core.db.dmsmirror.importer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.db.dmsmirror.entity.MirrorVehicle;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;
import de.pridanex.core.utils.Utils;

/**
 * Vehicles: the DMS exports customer vehicles (getCustomerVehicles.cob) and sales vehicles
 * (getSalesVehicles.cob) changed since the last sync as JSON arrays of the entity's properties.
 */
public class VehicleImporter extends AbstractDatabaseImporter {

	private static final Logger logger = Logger.getLogger(VehicleImporter.class);

	// erstzulassung is a LocalDateTime (the search compares it with LocalDateTime bounds)
	private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
			.registerTypeAdapter(LocalDateTime.class, (JsonDeserializer<LocalDateTime>) (json, type, context) -> LocalDateTime.parse(json.getAsString(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
			.create();

	public VehicleImporter(DMSMirrorEngine dmsMirrorEngine) {

		super(dmsMirrorEngine);
	}

	/**
	 * A null path means no export file, and the caller then skips the import.
	 */
	private Path exportFromDMS(boolean salesVehicles, short firma, Date lastSync) throws ImportException {

		try {
			return dmsMirrorEngine.getCobolEngine().getCobolProxy().getVehicles(salesVehicles, firma, lastSync);
		} catch (IOException | CobolRuntimeException e) {
			throw new ImportException(e);
		}
	}

	private void importIntoDatabase(Path file, short firma, String name) throws ImportException {

		Session s = dmsMirrorEngine.getDatabaseEngine().getHibernateSession();
		// All or nothing per file: a bad entry rolls back the whole file, and the export file is
		// deleted either way.
		Transaction transaction = s.beginTransaction();
		boolean allFine = false;
		try {
			// The returned id ties each log entry below to this export file.
			int fileId = saveIntoDatabase(logger, file, name, firma, "Export von Fahrzeugdaten (DMS -> DB)", "application/json");
			JsonArray vehicles = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray();
			for (JsonElement e : vehicles) {
				MirrorVehicle vehicle = gson.fromJson(e, MirrorVehicle.class);
				// The company comes from the argument and overrides any firma in the JSON.
				vehicle.setFirma(firma);
				// Whether a stored vehicle exists decides between UPDATE and INSERT in the log.
				MirrorVehicle stored = s.get(MirrorVehicle.class, vehicle.getId());
				boolean exists = stored != null;
				// Same change date: the runs overlapped and the vehicle has not changed
				if (exists && Utils.equals(vehicle.getLetzteAenderungAm(), stored.getLetzteAenderungAm())) {
					// E.g. a stored vehicle with the same letzteAenderungAm as the incoming one is
					// skipped with no log entry; a different value is merged and logged as UPDATE.
					continue;
				}
				s.merge(vehicle);
				// The log records the time of import, not the vehicle's change date.
				log(s, firma, "mirror_vehicle", vehicle.getId(), exists ? LogType.UPDATE : LogType.INSERT, new Date(), fileId);
			}
			// The count is the size of the file, including entries skipped as unchanged.
			logger.info("[importData] firma:" + firma + " - " + vehicles.size() + " Fahrzeuge importiert");
			allFine = true;
		} catch (IOException | RuntimeException e) {
			throw new ImportException(e);
		} finally {
			if (allFine) {
				transaction.commit();
			} else {
				transaction.rollback();
			}
			file.toFile().delete();
		}
	}

	@Override
	public void updateData(short companyCode, Date lastSync) throws ImportException {

		// An error in this first import propagates, so the sales vehicles are then not fetched.
		Path file = exportFromDMS(false, companyCode, lastSync);
		if (file != null) {
			importIntoDatabase(file, companyCode, "GetCustomerVehicles.json");
		}
		// The sales export runs only after the customer file was imported and deleted.
		file = exportFromDMS(true, companyCode, lastSync);
		if (file != null) {
			importIntoDatabase(file, companyCode, "GetSalesVehicles.json");
		}
	}

	@Override
	public void exportOnly(short companyCode, Date lastSync) throws ImportException {

		// Both exports run and only their paths are logged; the files stay in place.
		logger.info("Export der Kundenfahrzeuge [Firma " + companyCode + "]: " + exportFromDMS(false, companyCode, lastSync));
		logger.info("Export der Verkaufsfahrzeuge [Firma " + companyCode + "]: " + exportFromDMS(true, companyCode, lastSync));
	}
}
