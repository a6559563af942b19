package de.pridanex.core.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A country of the static country list (table staticdata_country, filled by the core setup script).
 */
@Entity
@Table(name = "staticdata_country")
public class StaticdataCountry {

	@Id
	private int id;

	@Column(name = "name")
	private String name;

	@Column(name = "iso3166_1_alpha2")
	private String iso31661Alpha2;

	@Column(name = "iso3166_1_alpha3")
	private String iso31661Alpha3;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIso31661Alpha2() {
		return iso31661Alpha2;
	}

	public String getIso31661Alpha3() {
		return iso31661Alpha3;
	}
}
