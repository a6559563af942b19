/*
 * Converts mirror contacts to ContactPersonType inside one Hibernate transaction on the engine's
 * session. For each contact it runs one id query to find its owner's mirror id. Names, phones,
 * email, birth date and function are copied; empty mobile or email strings are left out rather
 * than sent as empty entries.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.entityconverter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;

import org.hibernate.Session;

import de.pridanex.api.db.dmsmirror.entity.MirrorContact;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.ContactPersonType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.CustomerNumberType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.EmailType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.PhoneNumberType;

/**
 * Contact persons of the mirror as transfer data. A contact belongs to a customer (ctype 1, nr =
 * customer number) or a prospect (ctype 2, nr = prospect number); FSALES knows them by their mirror
 * id, which is looked up (0 when the customer or prospect is not in the mirror).
 */
public class ContactConverter {

	public static List<ContactPersonType> FromMirrorContact(DatabaseEngine databaseEngine, List<MirrorContact> contacts) {
		DatatypeFactory factory = XmlDates.factory();
		List<ContactPersonType> result = new ArrayList<>();
		Session session = databaseEngine.getHibernateSession();
		// The commit is in finally, so the transaction is closed even when a query or conversion
		// throws; the exception still propagates to the caller.
		session.beginTransaction();
		try {
			for (MirrorContact c : contacts) {
				ContactPersonType contact = new ContactPersonType();
				contact.setCustomerNumber(new CustomerNumberType());
				contact.getCustomerNumber().setLocation(c.getId().getFirma());
				// ctype 1 looks up the customer table by kdnr; any other ctype looks up the
				// prospect table by nr.
				List<Integer> ids = session.createQuery(c.getId().getCtype() == 1
						? "SELECT id FROM MirrorCustomer WHERE firma = :firma AND kdnr = :nr"
						: "SELECT id FROM MirrorProspect WHERE firma = :firma AND nr = :nr", Integer.class)
						.setParameter("firma", c.getId().getFirma()).setParameter("nr", c.getId().getNr()).list();
				// The first id is taken if several rows match; no match gives 0, e.g. for a
				// contact of a prospect missing from the mirror.
				contact.getCustomerNumber().setNumber(ids.isEmpty() ? 0 : ids.get(0));
				contact.setContactPersonNumber(c.getId().getLfdnr());
				ContactPersonType.Name name = new ContactPersonType.Name();
				// Only name1 is sent, as a single name entry with no sequence set.
				name.setName(c.getName1());
				contact.getName().add(name);
				contact.setPhone(new ContactPersonType.Phone());
				contact.getPhone().setPrivate(c.getTelefonPrivat());
				contact.getPhone().setBusiness(c.getTelefonGeschaeft());
				if (c.getTelefonMobil() != null && !c.getTelefonMobil().isEmpty()) {
					PhoneNumberType mobil = new PhoneNumberType();
					mobil.setNumber(c.getTelefonMobil());
					contact.getPhone().getMobil().add(mobil);
				}
				if (c.getEmail() != null && !c.getEmail().isEmpty()) {
					EmailType email = new EmailType();
					email.setAddress(c.getEmail());
					contact.getEmail().add(email);
				}
				// The factory is created once before the loop and reused for every birth date.
				contact.setBirthDate(XmlDates.date(factory, c.getGeburtsdatum()));
				contact.setFunction(c.getBereich());
				result.add(contact);
			}
		} finally {
			session.getTransaction().commit();
		}
		return result;
	}
}
