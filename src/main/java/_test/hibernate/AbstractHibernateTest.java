package _test.hibernate;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.PostgreSQL94Dialect;

import _test.Utils;

/**
 * Base of the Hibernate developer programs: a session factory of its own on the database of _test.Utils,
 * with the entity classes the subclass adds; sessions are bound to the thread.
 */
public abstract class AbstractHibernateTest {

	private SessionFactory sessionFactory;

	protected abstract void addHibernateClasses(Configuration hibernateConfiguration);

	protected synchronized Session getHibernateSession() {

		if (sessionFactory == null) {
			Configuration cfg = new Configuration();
			cfg.setProperty("hibernate.connection.url", Utils.getJdbcUrl());
			cfg.setProperty("hibernate.connection.username", Utils.getJdbcUser());
			cfg.setProperty("hibernate.connection.password", Utils.getJdbcPassword());
			cfg.setProperty("hibernate.dialect", PostgreSQL94Dialect.class.getName());
			cfg.setProperty("hibernate.current_session_context_class", "thread");
			addHibernateClasses(cfg);
			sessionFactory = cfg.buildSessionFactory();
		}
		return sessionFactory.getCurrentSession();
	}

	public synchronized void shutdown() {

		if (sessionFactory != null) {
			sessionFactory.close();
			sessionFactory = null;
		}
	}
}
