/*
 * Turns mirror customers and prospects into CustomerType through the shared create method, so both
 * get the same layout. They differ in customerType ("customer" or "prospect"), the source of the
 * extern number and the zip field (plzStadt or plz). Only customers can get a VAT number. Each
 * public method makes one DatatypeFactory and reuses it for all birth dates in its list. The five
 * Datenschutzerklaerung flags are mapped one to one onto the marketing flags.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.entityconverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;

import de.pridanex.api.db.dmsmirror.entity.MirrorCustomer;
import de.pridanex.api.db.dmsmirror.entity.MirrorProspect;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.CustomerNumberType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.CustomerType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.EmailType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.FlagType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.NumbersType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.PhoneNumberType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.SalesmanType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.SalutationLetterType;

/**
 * Customers and prospects of the mirror as transfer data: number = mirror id, externId = customer or
 * prospect number, salutations 1-based (the mirror counts from 0), empty values left out. The reverse of
 * the updates in AbstractFsalesService.
 */
public class CustomerConverter {

	public static List<CustomerType> FromMirrorCustomer(List<MirrorCustomer> customers) {
		DatatypeFactory factory = XmlDates.factory();
		List<CustomerType> result = new ArrayList<>();
		for (MirrorCustomer c : customers) {
			CustomerType customer = create(factory, c.getFirma(), c.getId(), c.getKdnr(), "customer", c.getName1(), c.getName2(),
					c.getSuchbegriff(), c.getAnrede(), c.getBriefanrede(), c.getBriefanredename(), c.getStrasse(), c.getPlzStadt(),
					c.getOrt(), c.getLand(), c.getTelefonPrivat(), c.getTelefonGeschaeft(), c.getFax(), c.getTelefonMobil(),
					c.getEmail(), c.getGeburtsdatum(), c.getVerkaeufernummer());
			// The numbers element is created only for a non-blank ustid, so customers without one
			// carry no numbers element at all.
			if (isSet(c.getUstid())) {
				customer.setNumbers(new NumbersType());
				customer.getNumbers().setVatNumber(c.getUstid());
			}
			// The argument order maps the plain flag to useData, then mail, post, telephone and
			// messenger to email, post, phone and sms wanted.
			customer.setMarketing(marketing(c.isDatenschutzerklaerung(), c.isDatenschutzerklaerungMail(), c.isDatenschutzerklaerungPost(),
					c.isDatenschutzerklaerungTelefon(), c.isDatenschutzerklaerungMessenger()));
			result.add(customer);
		}
		return result;
	}

	/**
	 * Prospects pass their nr as the extern number and never get a numbers element.
	 */
	public static List<CustomerType> FromMirrorProspect(List<MirrorProspect> prospects) {
		DatatypeFactory factory = XmlDates.factory();
		List<CustomerType> result = new ArrayList<>();
		for (MirrorProspect p : prospects) {
			CustomerType customer = create(factory, p.getFirma(), p.getId(), p.getNr(), "prospect", p.getName1(), p.getName2(),
					p.getSuchbegriff(), p.getAnrede(), p.getBriefanrede(), p.getBriefanredename(), p.getStrasse(), p.getPlz(),
					p.getOrt(), p.getLand(), p.getTelefonPrivat(), p.getTelefonGeschaeft(), p.getFax(), p.getTelefonMobil(),
					p.getEmail(), p.getGeburtsdatum(), p.getVerkaeufernummer());
			customer.setMarketing(marketing(p.isDatenschutzerklaerung(), p.isDatenschutzerklaerungMail(), p.isDatenschutzerklaerungPost(),
					p.isDatenschutzerklaerungTelefon(), p.isDatenschutzerklaerungMessenger()));
			result.add(customer);
		}
		return result;
	}

	/**
	 * Blank means null, empty or whitespace only; e.g. "  " counts as unset and is left out.
	 */
	private static boolean isSet(String value) {
		return value != null && !value.trim().isEmpty();
	}

	private static CustomerType create(DatatypeFactory factory, short firma, int id, int nummer, String type, String name1, String name2,
			String suchbegriff, int anrede, int briefanrede, String briefanredename, String strasse, String plz, String ort, String land,
			String telefonPrivat, String telefonGeschaeft, String fax, String telefonMobil, String email, Date geburtsdatum, int verkaeufer) {
		CustomerType customer = new CustomerType();
		customer.setCustomerNumber(new CustomerNumberType());
		customer.getCustomerNumber().setLocation(firma);
		customer.getCustomerNumber().setNumber(id);
		// The extern id is the DMS number as text, e.g. 4711 becomes "4711"; the customer number
		// holds the mirror id instead.
		customer.setExternId("" + nummer);
		customer.setCustomerType(type);
		// Each set name keeps its position as its sequence, so a blank name1 with a set name2
		// gives one entry with sequence 2.
		String[] names = {name1, name2};
		for (int i = 0; i < names.length; i++) {
			if (isSet(names[i])) {
				CustomerType.Name name = new CustomerType.Name();
				name.setSequence(i + 1);
				name.setName(names[i]);
				customer.getName().add(name);
			}
		}
		customer.setMatchcode(suchbegriff);
		// Mirror salutations count from 0, so anrede 0 is sent as 1 and briefanrede 2 as 3.
		customer.setSalutation(anrede + 1);
		customer.setSalutationLetter(new SalutationLetterType());
		customer.getSalutationLetter().setId(briefanrede + 1);
		customer.getSalutationLetter().setDescription(briefanredename);
		// Address and phone are always created, even when every field is null; the copied fields
		// are not checked for blanks, unlike mobile and email.
		customer.setAddress(new CustomerType.Address());
		customer.getAddress().setStreet(strasse);
		customer.getAddress().setZip(plz);
		customer.getAddress().setCity(ort);
		customer.getAddress().setCountry(land);
		customer.setPhone(new CustomerType.Phone());
		customer.getPhone().setPrivate(telefonPrivat);
		customer.getPhone().setBusiness(telefonGeschaeft);
		customer.getPhone().setFax(fax);
		if (isSet(telefonMobil)) {
			PhoneNumberType mobil = new PhoneNumberType();
			mobil.setNumber(telefonMobil);
			customer.getPhone().getMobil().add(mobil);
		}
		if (isSet(email)) {
			EmailType address = new EmailType();
			address.setAddress(email);
			customer.getEmail().add(address);
		}
		customer.setBirthDate(XmlDates.date(factory, geburtsdatum));
		// Salesman number 0 means none and leaves out the salesman element; e.g. 12 is sent as
		// identifier "12".
		if (verkaeufer != 0) {
			customer.setSalesman(new SalesmanType());
			customer.getSalesman().setIdentifier("" + verkaeufer);
		}
		return customer;
	}

	/**
	 * Parameters are named after the transfer fields they fill; each boolean is wrapped in its own
	 * FlagType.
	 */
	private static CustomerType.Marketing marketing(boolean useData, boolean email, boolean post, boolean phone, boolean sms) {
		CustomerType.Marketing marketing = new CustomerType.Marketing();
		marketing.setUseData(flag(useData));
		marketing.setEmailWanted(flag(email));
		marketing.setPostWanted(flag(post));
		marketing.setPhoneWanted(flag(phone));
		marketing.setSmsWanted(flag(sms));
		return marketing;
	}

	/**
	 * A new FlagType is built on each call, so no flag object is shared between customers or
	 * between fields.
	 */
	private static FlagType flag(boolean value) {
		FlagType flag = new FlagType();
		flag.setValue(value);
		return flag;
	}
}
