/*
 * Takes a one-off snapshot of every exchange waiting in one container's queues. It reads the list
 * through the container's TransportMonitoringService, stamps every entry with the same current
 * time, and stores them through one session that is always closed.
 */
package org.ow2.petals.tools.webadmin.datacollector.util;

import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.ow2.petals.tools.webadmin.datacollector.bo.message.MessageExchangeSnapshot;
import org.ow2.petals.tools.webadmin.datacollector.client.TransportMonitoringService;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;
import org.ow2.petals.tools.webadmin.datacollector.dao.DAOException;
import org.ow2.petals.tools.webadmin.datacollector.dao.message.MessageExchangeSnapshotDAO;

/**
 * Records the exchanges waiting in the containers' queues.
 */
public class Queuesmanager {

  /**
   * Stores one snapshot, taken now, of each exchange waiting in the queues of the given container.
   */
  public void collectQueues(String containerName, TransportMonitoringService transportMonitoringService)
      throws DataCollectorClientException, DAOException {
    // Read before the session is opened, so a failed JMX call leaves no session open.
    List<Map<String, String>> exchanges = transportMonitoringService.getQueuedExchanges();
    long now = System.currentTimeMillis();
    Session session;
    try {
      session = HibernateHelper.getSession();
    } catch (HibernateException e) {
      // getSession throws HibernateException when no database is configured; it is rethrown as a
      // DAOException.
      throw new DAOException("Can't open a database session", e);
    }
    try {
      // An empty list stores nothing. A failing create stops the loop, and later exchanges are not
      // stored.
      for (Map<String, String> exchange : exchanges) {
        MessageExchangeSnapshotDAO.getInstance().create(session, new MessageExchangeSnapshot(exchange, containerName, now));
      }
    } finally {
      session.close();
    }
  }
}
