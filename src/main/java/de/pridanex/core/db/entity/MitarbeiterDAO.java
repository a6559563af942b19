package de.pridanex.core.db.entity;

import de.kfz3000plus.shared.dto.EmployeeDto;

/**
 * The DMS employees, cached in the table employees.
 */
public interface MitarbeiterDAO {

	/** Reloads the employees of the company from the DMS into the table. */
	void sync(int firma);

	EmployeeDto getMitarbeiterByLoginShort(int firma, String kuerzel);

	EmployeeDto getMitarbeiterById(int id);

	void updateLastLogin(int id);
}
