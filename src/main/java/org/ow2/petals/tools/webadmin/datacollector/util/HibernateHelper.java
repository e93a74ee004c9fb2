package org.ow2.petals.tools.webadmin.datacollector.util;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.HSQLDialect;
import org.ow2.petals.tools.webadmin.datacollector.bo.message.MessageExchangeSnapshot;

/**
 * Holds the Hibernate session factory of the data collector database.
 */
public final class HibernateHelper {

  private static SessionFactory sessionFactory;

  private HibernateHelper() {
  }

  /**
   * Builds the session factory on the given database, replacing any former one, and creates the
   * missing tables from the mapping.
   */
  public static synchronized void configureSession(String driverClass, String url, String user, String password) {
    Configuration configuration = new Configuration()
        .setProperty(Environment.DRIVER, driverClass)
        .setProperty(Environment.URL, url)
        .setProperty(Environment.USER, user)
        .setProperty(Environment.PASS, password)
        .setProperty(Environment.DIALECT, HSQLDialect.class.getName())
        .setProperty(Environment.HBM2DDL_AUTO, "update")
        .addClass(MessageExchangeSnapshot.class);
    if (sessionFactory != null) {
      sessionFactory.close();
    }
    sessionFactory = configuration.buildSessionFactory();
  }

  /**
   * Opens a new session, which the caller closes.
   */
  public static synchronized Session getSession() {
    if (sessionFactory == null) {
      throw new HibernateException("No database configured");
    }
    return sessionFactory.openSession();
  }
}
