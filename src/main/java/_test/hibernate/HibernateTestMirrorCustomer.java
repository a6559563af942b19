/*
 * Runs ad-hoc Hibernate queries against the mirrored customer and invoice tables and reports the
 * results through log4j or a CSV file. Each query method gets a session from the inherited helper,
 * begins a transaction, runs one HQL query and commits. Its finally block rolls back only when the
 * transaction is still active, which happens when an exception escaped before the commit.
 * addHibernateClasses registers the three entities the queries refer to, and main runs only the
 * join count before calling shutdown.
 */
package _test.hibernate;

import de.pridanex.api.db.dmsmirror.entity.MirrorCustomer;
import de.pridanex.api.db.dmsmirror.entity.MirrorInvoiceHeader;
import de.pridanex.api.db.dmsmirror.entity.MirrorInvoicePosition;
import de.fernausoft.commons.DateUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.cfg.Configuration;
import org.hibernate.query.Query;

public class HibernateTestMirrorCustomer extends AbstractHibernateTest {

    private static Logger logger = Logger.getLogger(HibernateTestMirrorCustomer.class);

    /**
     * Loads every mirrored customer row and logs each entity's toString, one line per row.
     */
    public void test() throws SQLException {
        Session s = null;
        try {
            s = this.getHibernateSession();
            s.beginTransaction();
            
            Query<MirrorCustomer> query = s.createQuery("from MirrorCustomer", MirrorCustomer.class);
            List<MirrorCustomer> result = query.list();
            
            for (MirrorCustomer entity : result) {
                logger.info(entity);
            }
            s.getTransaction().commit();
        }
        finally {
            if (s != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
    }
    
    public void testMitJoin() throws SQLException {
        Session s = null;
        try {
            s = this.getHibernateSession();
            s.beginTransaction();
            
            // Both company filters are 1, so only invoices of company 1 joined to customers of
            // company 1 are counted.
            short firmaKunde = 1;
            short firmaRechnung = 1;
            // The customer company test sits in the ON clause and the invoice company test in
            // WHERE. With no select clause the rows come back as Object[], and only their count is
            // logged, so an invoice matching two customer rows counts twice. The date cutoff is
            // strictly later than the day one year before today.
            List<Object[]> results = s.createQuery("from MirrorInvoiceHeader as invoice JOIN MirrorCustomer as customer "
                                                 + "on invoice.kdnr = customer.kdnr and customer.firma = :firmaKunde "
                                                 + "where invoice.rechnungsDatum > :rechnungsDatum "
                                                 + "AND invoice.id.firma = :firmaRechnung")
                                      .setParameter("rechnungsDatum", DateUtils.asDate(LocalDate.now().minusMonths(12)))
                                      .setParameter("firmaKunde", firmaKunde)
                                      .setParameter("firmaRechnung", firmaRechnung)
                                      .getResultList();
            
            logger.info(results.size());
            s.getTransaction().commit();
        }
        finally {
            if (s != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
    }
    
    public void testKundenMitLetzterRechnung() throws SQLException {
        Session s = null;
        try {
            s = this.getHibernateSession();
            s.beginTransaction();
            
            // DISTINCT folds the join back to customers, so a customer with three invoices in the
            // last twelve months is listed once; only customers whose kontoart is 0 qualify.
            List<MirrorCustomer> results = s.createQuery("select DISTINCT customer from MirrorInvoiceHeader as invoice JOIN MirrorCustomer as customer " + 
                                                         "on invoice.kdnr = customer.kdnr where invoice.rechnungsDatum > :rechnungsDatum " + 
                                                         "and customer.kontoart = 0", MirrorCustomer.class)
                                            .setParameter("rechnungsDatum", DateUtils.asDate(LocalDate.now().minusMonths(12)))
                                            .getResultList();

            final String HEADERS[] = {"ID", "Kundennummer", "Name"}; 
            // The output is semicolon-separated and starts with the header row
            // ID;Kundennummer;Name, followed by one record per customer in query order.
            CSVFormat csvFormat = CSVFormat.Builder.create(CSVFormat.DEFAULT).setHeader(HEADERS).setDelimiter(';').build(); 
            try (FileWriter out = new FileWriter("/home/user/Downloads/kunden.csv", Charset.forName("UTF-8")); 
                    CSVPrinter printer = new CSVPrinter(out, csvFormat)) {
                for (MirrorCustomer mirrorCustomer : results) {
                    printer.printRecord(mirrorCustomer.getId(), mirrorCustomer.getKdnr(), mirrorCustomer.getName1());
                }
            } 
            catch (IOException e) {
                // Write errors are only printed, so the count is still logged and the transaction
                // still committed even when the file is missing or incomplete.
                e.printStackTrace();
            }
            
            logger.info(results.size());
            s.getTransaction().commit();
        }
        finally {
            if (s != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
    }
    
    public void queryTest() throws SQLException {
        Session s = null;
        try {
            s = this.getHibernateSession();
            s.beginTransaction();
            
            // The bound is exclusive: customer number 10199 is logged, 10200 is not.
            Query<MirrorCustomer> query = s.createQuery("from MirrorCustomer where kdnr < 10200");
            List<MirrorCustomer> result = query.list();
            
            for (MirrorCustomer entity : result) {
                logger.info(entity);
            }
            s.getTransaction().commit();
        }
        finally {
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

    /**
     * Only testMitJoin runs, and shutdown in finally runs even when the query throws.
     */
    public static void main(String[] args) {
        HibernateTestMirrorCustomer test = new HibernateTestMirrorCustomer();
        try {
            test.testMitJoin();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            test.shutdown();
        }
    }
}
