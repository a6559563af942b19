/*
 * Holds one job of a workshop order: its number and name, fixed at construction, and two lists of
 * labour values and parts that callers fill through the add methods.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.bean.auftrag;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import de.pridanex.core.service.manufacturer.hyundai.wa.bean.DMSRecord;
import de.pridanex.core.utils.CobolUtils;

/**
 * A job of a workshop order (record JOB: number, name) with its labour values and parts.
 */
public class JobBean {

	private final int nr;
	private final String name;
	/**
	 * Both lists start empty, and the getters return them directly, so entries added through the
	 * returned list or through the add methods end up in the same list.
	 */
	private final List<ArbeitswertBean> arbeitswerte = new ArrayList<>();
	private final List<TeilBean> teile = new ArrayList<>();

	public JobBean(int nr, String name) {
		
		this.nr = nr;
		this.name = name;
	}

	public static JobBean parse(String[] values, int start) throws ParseException, CobolUtils.TransformationException {
		
		// Reads the number from column start and the name from start + 1; exceptions from the
		// helpers pass to the caller.
		return new JobBean(DMSRecord.integer(values, start), DMSRecord.text(values, start + 1));
	}

	public String toRecord() {
		
		// Writes only number and name; the labour values and parts are written as records of their
		// own.
		return DMSRecord.join("JOB", nr, name);
	}

	public int getNr() {
		
		return nr;
	}

	public String getName() {
		
		return name;
	}

	public List<ArbeitswertBean> getArbeitswerte() {
		
		return arbeitswerte;
	}

	public List<TeilBean> getTeile() {
		
		return teile;
	}

	public void addArbeitswert(ArbeitswertBean arbeitswert) {
		
		arbeitswerte.add(arbeitswert);
	}

	public void addTeil(TeilBean teil) {
		
		teile.add(teil);
	}
}
