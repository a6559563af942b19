/*
 * Counts the recent invoices of company 1 whose customer is not marked deleted, as a stand-alone
 * Hibernate check. testMitJoin gets a session, runs one joined HQL query inside a transaction and
 * logs the number of rows, rolling back in finally if the commit was not reached.
 * addHibernateClasses registers the entities the query names, and main runs the check once and
 * then calls shutdown.
 */
package _test.hibernate;

import de.pridanex.api.db.dmsmirror.entity.MirrorCustomer;
import de.pridanex.api.db.dmsmirror.entity.MirrorInvoiceHeader;
import de.pridanex.api.db.dmsmirror.entity.MirrorInvoicePosition;
import de.fernausoft.commons.DateUtils;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

public class HibernateTestMirrorInvoice extends AbstractHibernateTest {

    private static Logger logger = Logger.getLogger(HibernateTestMirrorInvoice.class);

    public void testMitJoin() throws SQLException {
        Session s = null;
        try {
            s = this.getHibernateSession();
            s.beginTransaction();

            short firmaRechnung = 1;
            // The join requires equal company and equal customer number, so an invoice pairs only
            // with the customer record of its own company. Rows come back as Object[] and only
            // their count is logged. The cutoff is strictly later than one year before today.
            List<Object[]> results = s
                    .createQuery("FROM MirrorInvoiceHeader as i " + "JOIN MirrorCustomer as c "
                            + "ON i.id.firma = c.firma AND i.kdnr = c.kdnr " + "WHERE c.deleted = FALSE "
                            + "AND i.rechnungsDatum > :rechnungsDatum " + "AND i.id.firma = :firmaRechnung")
                    .setParameter("rechnungsDatum", DateUtils.asDate(LocalDate.now().minusMonths(12)))
                    .setParameter("firmaRechnung", firmaRechnung).getResultList();

            logger.info(results.size());
            s.getTransaction().commit();
        } finally {
            if (s != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
    }

    @Override
    protected void addHibernateClasses(Configuration hibernateConfiguration) {
        hibernateConfiguration.addAnnotatedClass(MirrorCustomer.class);
        hibernateConfiguration.addAnnotatedClass(MirrorInvoiceHeader.class);
        hibernateConfiguration.addAnnotatedClass(MirrorInvoicePosition.class);
    }

    public static void main(String[] args) {
        HibernateTestMirrorInvoice test = new HibernateTestMirrorInvoice();
        try {
            test.testMitJoin();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            test.shutdown();
        }
    }
}
