/*
 * Turns the JMX notifications of one container into stored MessageExchangeSnapshot rows.
 * startListening and stopListening add and remove this object as a listener on the container's
 * MBean through the owning CollectorClient, and a shared flag records whether a subscription is in
 * place. handleNotification builds a snapshot from the notification's user data, using the
 * client's containerName property and the notification's timestamp. It stores the snapshot in a
 * session of its own.
 */
package org.ow2.petals.tools.webadmin.datacollector.client;

import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.ow2.petals.tools.webadmin.datacollector.bo.message.MessageExchangeSnapshot;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;
import org.ow2.petals.tools.webadmin.datacollector.dao.DAOException;
import org.ow2.petals.tools.webadmin.datacollector.dao.message.MessageExchangeSnapshotDAO;
import org.ow2.petals.tools.webadmin.datacollector.util.HibernateHelper;

/**
 * Records the exchanges that a container reports, one snapshot per notification.
 */
public class MonitoringService implements NotificationListener
{

    /**
     * Failures in handleNotification are only logged here, because that method cannot throw
     * checked exceptions.
     */
    private static Logger log = Logger.getLogger(MonitoringService.class);

    /**
     * The owning client supplies both the MBean connection and the containerName stamped on each
     * snapshot.
     */
    private final CollectorClient client;

    /**
     * Read and written only inside the synchronized start and stop methods.
     */
    private boolean listening = false;

    /**
     * Package-private: CollectorClient builds one instance per client as a field.
     */
    MonitoringService(CollectorClient client)
    {
        this.client = client;
    }

    /**
     * Asks the container whether its monitoring is on.
     */
    public boolean isMonitoring() throws DataCollectorClientException
    {
        return (Boolean) this.client.getAttribute("Monitoring");
    }

    /**
     * Subscribes to the container's exchange notifications.
     */
    public synchronized void startListening() throws DataCollectorClientException
    {
        // A null filter and a null handback subscribe to every notification that the MBean emits.
        this.client.call((connection, mbean) -> {
            connection.addNotificationListener(mbean, this, null, null);
            return null;
        });
        // Set only after the call returns, so a failed subscription leaves the flag false.
        this.listening = true;
    }

    /**
     * Ends the subscription, if any.
     */
    public synchronized void stopListening() throws DataCollectorClientException
    {
        if (this.listening)
        {
            // The flag is cleared before the removal, so if the removal fails, a later stop does
            // not retry it.
            this.listening = false;
            this.client.call((connection, mbean) -> {
                connection.removeNotificationListener(mbean, this);
                return null;
            });
        }
    }

    /**
     * Stores the exchange carried by the notification, seen on this container at the notification's time.
     */
    @SuppressWarnings("unchecked")
    public void handleNotification(Notification notification, Object handback)
    {
        // The user data must be a map with petalsId, status, component and endpoint entries; the
        // notification's timestamp becomes the snapshot time.
        MessageExchangeSnapshot snapshot = new MessageExchangeSnapshot((Map<String, String>) notification
                .getUserData(), this.client.getServerProperty("containerName"), notification.getTimeStamp());
        // Stays null if opening the session fails, so the finally block only closes a session that
        // was really opened.
        Session session = null;
        try
        {
            session = HibernateHelper.getSession();
            MessageExchangeSnapshotDAO.getInstance().create(session, snapshot);
        }
        catch (HibernateException | DAOException e)
        {
            // The failed snapshot is dropped; later notifications are still handled.
            log.error("Can't record the exchange " + snapshot.getPetalsId(), e);
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }
}
