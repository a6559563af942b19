package de.lanvotix.globals;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A country by ISO 3166-1 (alpha-2 and alpha-3 code), from the country list of the JDK.
 */
public final class Country {

	private static final Map<String, Country> COUNTRIES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	static {
		for (String alpha2 : Locale.getISOCountries()) {
			Country c = new Country(alpha2, new Locale("", alpha2).getISO3Country());
			COUNTRIES.put(c.alpha2, c);
			COUNTRIES.put(c.alpha3, c);
		}
	}

	public static final Country DE = COUNTRIES.get("DE");

	private final String alpha2;
	private final String alpha3;

	private Country(String alpha2, String alpha3) {

		this.alpha2 = alpha2;
		this.alpha3 = alpha3;
	}

	/** The country of an alpha-2 or alpha-3 code, null if unknown. */
	public static Country findCountry(String code) {

		return code == null ? null : COUNTRIES.get(code.trim());
	}

	/** The country of an alpha-2 or alpha-3 code; an unknown code throws IllegalArgumentException. */
	public static Country matchCountry(String code) {

		Country country = findCountry(code);
		if (country == null) {

			throw new IllegalArgumentException("Unbekanntes Länderkürzel: " + code);
		}
		return country;
	}

	public String getAlpha2() {
		return alpha2;
	}

	public String getAlpha3() {
		return alpha3;
	}

	@Override
	public String toString() {

		return alpha2;
	}
}
