/*
 * Records, for one company, which kinds of DMS data it takes over from another company and which
 * company that is. Instances are built only by parseConfig, which stores the company's own number,
 * reads the referenced company number from "verweisAufFirma", and adds one DataType to an internal
 * set for each true "gemeinsame…" flag. The query methods answer per data type from that set,
 * while the argument-free isMasterData() looks only at the referenced number. After parsing
 * nothing changes the fields, and equals and hashCode both use all three fields.
 */
package de.pridanex.core.dms;

import de.pridanex.core.dms.DMSEngine.DataType;
import de.fernausoft.commons.JSONUtils;
import de.fernausoft.commons.Utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Diese Klasse zeigt an, zwischen welchen Daten und 
 * welcher Hauptfirma Daten geteilt werden
 * 
 *
 */
public class CompanyJointlyData {

	private int companyNumber;
	
	/**
	 * 0 means no referenced company; it stays 0 when parseConfig gets a null config.
	 */
	private int masterDataCompanyNumber;
	
	/**
	 * Gibt die Firmennummer zurück, von der die Daten übernommen werden<br>
	 * Gibt 0 zurück wenn die Daten von keiner anderen Firma übernommen werden
	 * 
	 * @return
	 */
	public int getMasterDataCompanyNumber() {
		return masterDataCompanyNumber;
	}
	
	public int getCompanyNumber() {
		return companyNumber;
	}

	public boolean isMasterData() {
		// Only checks the referenced number, not the set: a config that names a company but sets
		// no flag makes isSlaveData() true while isSlaveData(type) is false for every type.
		return masterDataCompanyNumber == 0;
	}

	public boolean isSlaveData() {
		return !isMasterData();
	}

	/**
	 * Per-type view: the company counts as master for any type not in slaveDataTypes, even if it
	 * references another company.
	 */
	public boolean isMasterData(DataType dataType) {
		return !isSlaveData(dataType);
	}
	
	@Deprecated
	public boolean isDataJointWithCompany(DataType dataType) {
		return isSlaveData(dataType);
	}
	
	public boolean isSlaveData(DataType dataType) {
		return slaveDataTypes.contains(dataType);
	}

	private CompanyJointlyData() {
	}

	private void addSlaveDataType(DataType dataType) {
		this.slaveDataTypes.add(dataType);
	}
	
	public Set<DataType> getAllSlaveData() {
		// Read-only view of the live set, so callers cannot add types but do see its contents.
		return Collections.unmodifiableSet(this.slaveDataTypes);
	}
	
	/**
	 * Liest aus der JSON Konfiguration um welche Daten es in der angeforderten Firma geht<br>
	 * Wurde das JSON-Objekt nicht gefunden, bedeutet das, das es momentan im DMS keine Firmen gibt vor dem die Daten geteilt zu werden braucht.
	 * 
	 * @param ownCompanyNumber
	 * @param config
	 * @return
	 */
	public static final CompanyJointlyData parseConfig(int ownCompanyNumber, JSONObject config) {
		CompanyJointlyData data = new CompanyJointlyData();
		data.companyNumber = ownCompanyNumber;
		
		// A null config means no sharing: the number stays 0, the set stays empty, and every
		// isMasterData check returns true.
		if (null != config) {
			// Example: company 5 with {"verweisAufFirma": 2, "gemeinsameKundenDaten": true} yields
			// master 2 and the set {CUSTOMER}, so isSlaveData(CUSTOMER) is true and
			// isSlaveData(VEHICLE) is false.
			data.masterDataCompanyNumber = config.getInt("verweisAufFirma");
			// A missing flag counts as false, so absent keys leave that type unshared.
			if (JSONUtils.getBooleanOrDefault(config, "gemeinsameKundenDaten", false)) {
				data.addSlaveDataType(DataType.CUSTOMER);
			}
			if (JSONUtils.getBooleanOrDefault(config, "gemeinsameFahrzeugDaten", false)) {
				data.addSlaveDataType(DataType.VEHICLE);
			}
			if (JSONUtils.getBooleanOrDefault(config, "gemeinsameInteressenten", false)) {
				data.addSlaveDataType(DataType.PROSPECT);
			}
			if (JSONUtils.getBooleanOrDefault(config, "gemeinsameMietWagen", false)) {
				data.addSlaveDataType(DataType.RENTAL_CAR);
			}
			if (JSONUtils.getBooleanOrDefault(config, "gemeinsameTabellen", false)) {
				data.addSlaveDataType(DataType.TABLES);
			}
			if (JSONUtils.getBooleanOrDefault(config, "gemeinsameHerstellerCodes", false)) {
				data.addSlaveDataType(DataType.MANUFACTURER_CODES);
			}
			if (JSONUtils.getBooleanOrDefault(config, "gemeinsameTexte", false)) {
				data.addSlaveDataType(DataType.TEXT);
			}
			if (JSONUtils.getBooleanOrDefault(config, "gemeinsameArbeitswerte", false)) {
				data.addSlaveDataType(DataType.LABOUR_VALUES);
			}
			if (JSONUtils.getBooleanOrDefault(config, "gemeinsameMitarbeiter", false)) {
				data.addSlaveDataType(DataType.EMPLOYEES);
			}
			if (JSONUtils.getBooleanOrDefault(config, "gemeinsameTeileStammDaten", false)) {
				data.addSlaveDataType(DataType.PARTS);
			}
			if (JSONUtils.getBooleanOrDefault(config, "gemeinsameFibuUebergabe", false)) {
				data.addSlaveDataType(DataType.FINANCIAL);
			}
			if (JSONUtils.getBooleanOrDefault(config, "gemeinsameReifenLager", false)) {
				data.addSlaveDataType(DataType.WHEEL_WAREHOUSE);
			}
			if (JSONUtils.getBooleanOrDefault(config, "gemeinsameRabattGruppen", false)) {
				data.addSlaveDataType(DataType.DISCOUNT_GROUPS);
			}
			if (JSONUtils.getBooleanOrDefault(config, "gemeinsameAdre", false)) {
				data.addSlaveDataType(DataType.ADRE);
			}
		}
		
		return data;
	}
	
	/**
	 * A HashSet, so adding the same type twice has no effect; it is created before the constructor
	 * body runs.
	 */
	private Set<DataType> slaveDataTypes = new HashSet<DataType>();
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		
		if (this == obj) {
			return true;
		}
		
		if (obj instanceof CompanyJointlyData) {
			CompanyJointlyData compareData = (CompanyJointlyData) obj;
			if (compareData.companyNumber != this.companyNumber) {
				return false;
			}
			
			if (compareData.masterDataCompanyNumber != this.masterDataCompanyNumber) {
				return false;
			}

			// Set equality ignores the order in which types were added.
			return compareData.slaveDataTypes.equals(this.slaveDataTypes);
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		int result = companyNumber;
		result = 31 * result + masterDataCompanyNumber;
		// Combines the same three fields that equals compares, so equal objects get equal hash
		// codes.
		result = 31 * result + slaveDataTypes.hashCode();
		return result;
	}
	
	@Override
	public String toString() {
		if (this.masterDataCompanyNumber != 0) {
			// The listed types appear in HashSet iteration order, not in the order of the config
			// keys.
			return "Teilung von " + Utils.joinArray(", ", this.slaveDataTypes) + " mit Firma " + this.masterDataCompanyNumber;
		}
		
		return "Keine Teilung von Daten mit einer anderen Firma";
	}

}
