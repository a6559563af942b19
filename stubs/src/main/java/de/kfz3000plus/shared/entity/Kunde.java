package de.kfz3000plus.shared.entity;

/**
 * Stand-in for the shared library's customer entity of the DMS, which no registry serves: the
 * customer of a workshop order.
 */
public class Kunde {

	private final String name1;
	private final String name2;
	private final String plz;
	private final String ort;
	private final String strasse;
	private final String telefonPrivat;
	private final String telefonGeschaeft;
	private final String telefonMobil;
	private final String email;

	public Kunde(String name1, String name2, String plz, String ort, String strasse, String telefonPrivat, String telefonGeschaeft, String telefonMobil, String email) {

		this.name1 = name1;
		this.name2 = name2;
		this.plz = plz;
		this.ort = ort;
		this.strasse = strasse;
		this.telefonPrivat = telefonPrivat;
		this.telefonGeschaeft = telefonGeschaeft;
		this.telefonMobil = telefonMobil;
		this.email = email;
	}

	public String getName1() {

		return name1;
	}

	public String getName2() {

		return name2;
	}

	public String getPlz() {

		return plz;
	}

	public String getOrt() {

		return ort;
	}

	public String getStrasse() {

		return strasse;
	}

	public String getTelefonPrivat() {

		return telefonPrivat;
	}

	public String getTelefonGeschaeft() {

		return telefonGeschaeft;
	}

	/** The mobile phone number (the library's spelling). */
	public String getTelefonMoil() {

		return telefonMobil;
	}

	public String getEmail() {

		return email;
	}
}
