package org.ow2.petals.tools.webadmin.datacollector.dao.message;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.ow2.petals.tools.webadmin.datacollector.bo.message.MessageExchangeSnapshot;
import org.ow2.petals.tools.webadmin.datacollector.dao.DAOException;
import org.ow2.petals.tools.webadmin.datacollector.dao.GenericDAO;

/**
 * The Data Access Object of MessageExchangeSnapshot objects.
 */
public class MessageExchangeSnapshotDAO extends GenericDAO
{

    /**
     * Lazily created singleton shared by all callers. getInstance is synchronized so two threads
     * cannot each create one.
     */
    private static MessageExchangeSnapshotDAO theInstance;

    static Logger logger = Logger.getLogger(MessageExchangeSnapshotDAO.class);

    private MessageExchangeSnapshotDAO()
    {
        // Singleton : use getInstance()
    }

    /**
     * Retrieve the unique instance of this class.
     * 
     * <p>
     * Creates it if necessary.
     * 
     * @return A valid reference to the MessageExchangeSnapshotDAO instance.
     */
    public static synchronized MessageExchangeSnapshotDAO getInstance()
    {
        if (null == theInstance)
        {
            theInstance = new MessageExchangeSnapshotDAO();
        }
        return theInstance;
    }

    /**
     * Retrieve all {@link MessageExchangeSnapshot} Objects.
     * 
     * @param session
     *            The Hibernate Session.
     * @return The {@link MessageExchangeSnapshot} Objects, sorted by identifier.
     * @throws DAOException
     *             if an issue appears while retrieving all message exchanges snapshot.
     */
    public List<MessageExchangeSnapshot> retrieveAll(Session session) throws DAOException
    {
        try
        {
            String query = "from MessageExchangeSnapshot mes ORDER BY mes.petalsId";
            // Hibernate returns a raw List. The cast is unchecked, but the HQL selects only
            // MessageExchangeSnapshot entities.
            List<MessageExchangeSnapshot> result = (List<MessageExchangeSnapshot>) session.createQuery(query).list();
            return result;
        }
        catch (Exception e)
        {
            throw new DAOException("Error retrieving all MessageExchangeSnapshots", e);
        }
    }

    /**
     * Retrieve {@link MessageExchangeSnapshot} Objects with a given status.
     * 
     * @param session
     *            The Hibernate Session.
     * @param status
     *            The status of Message Exchanges.
     * @return The {@link MessageExchangeSnapshot} Objects, sorted by identifier.
     * @throws DAOException
     *             if an issue appears while retrieving all message exchanges snapshot.
     */
    public List<MessageExchangeSnapshot> retrieveByStatus(Session session, String status) throws DAOException
    {
        try
        {
            // The status is bound as a named parameter rather than concatenated into the HQL.
            String query = "from MessageExchangeSnapshot mes WHERE mes.status=:status ORDER BY mes.petalsId";
            logger.debug("Querying Message Exchanges:" + query);
            List<MessageExchangeSnapshot> res = (List<MessageExchangeSnapshot>) session.createQuery(query)
                    .setString("status", status).list();
            // list() returns an empty list, not null, when nothing matches, so size() is safe to
            // log.
            logger.debug("Got " + res.size() + " Messages Exchanges");
            return res;
        }
        catch (Exception e)
        {
            throw new DAOException("Error retrieving all MessageExchangeSnapshots", e);
        }
    }

    /**
     * Retrieves all {@link MessageExchangeSnapshot} for which its PEtALS messageExchange id is matching the given
     * petalsMessageExchangeId
     * 
     * @param session
     *            The Hibernate Session.
     * @param petalsMessageExchangeId
     *            PEtALS's messageExchange id of the MessageExchange to be retrieved.
     * @return A {@link List} containing the MessageExchangeSnapshots related to the given PEtALS MessageExchange id
     * @throws DAOException
     *             if an issue appears while retrieving message exchanges snapshot with the petalsMessageExchangeId.
     */
    public List<MessageExchangeSnapshot> retrieveByPetalsId(Session session, String petalsMessageExchangeId)
            throws DAOException
    {
        try
        {
            // Every row here shares the same petalsId, so the ORDER BY leaves their relative order
            // unspecified.
            String query = "from MessageExchangeSnapshot mes where mes.petalsId = :petalsId ORDER BY mes.petalsId";
            List<MessageExchangeSnapshot> result = (List<MessageExchangeSnapshot>) session.createQuery(query)
                    .setString("petalsId", petalsMessageExchangeId).list();
            return result;
        }
        catch (Exception e)
        {
            throw new DAOException("Error retrieving MessageExchangeSnapshots using petalsId : "
                    + petalsMessageExchangeId, e);
        }
    }

    /**
     * Retrieve the {@link MessageExchangeSnapshot} for a given server
     * 
     * @param session
     *            The Hibernate Session.
     * @param server
     *            The targeted server
     * @return a {@link List} with all matching {@link MessageExchangeSnapshot}
     * @throws DAOException
     *             if an issue appears while retrieving the message exchanges snapshot of the server.
     */
    public List<MessageExchangeSnapshot> retrieveByServer(Session session, String server) throws DAOException
    {
        try
        {
            String query = "from MessageExchangeSnapshot mes where mes.server = :server ORDER BY mes.petalsId";
            List<MessageExchangeSnapshot> result = (List<MessageExchangeSnapshot>) session.createQuery(query)
                    .setString("server", server).list();
            return result;
        }
        catch (Exception e)
        {
            throw new DAOException("Error retrieving MessageExchangeSnapshots using server : " + server, e);
        }
    }

    /**
     * Retrieves the {@link MessageExchangeSnapshot} for a given Container and component
     * 
     * @param session
     *            The Hibernate Session.
     * @param server
     *            The Container name
     * @param component
     *            The component name
     * @return the {@link List} containing all retrieved Message Exchanges
     * @throws DAOException
     *             if an issue appears while retrieving the message exchanges snapshot.
     */
    public List<MessageExchangeSnapshot> retrieveByServerAndComponent(Session session, String server, String component)
            throws DAOException
    {
        try
        {
            // Both conditions must hold. A null argument binds SQL NULL, and "= NULL" matches no
            // row.
            String query = "from MessageExchangeSnapshot mes where mes.server = :server"
                    + " and mes.component = :component ORDER BY mes.petalsId";
            List<MessageExchangeSnapshot> result = (List<MessageExchangeSnapshot>) session.createQuery(query)
                    .setString("server", server).setString("component", component).list();
            return result;
        }
        catch (Exception e)
        {
            throw new DAOException("Error retrieving MessageExchangeSnapshots using server,component : " + server + ","
                    + component, e);
        }
    }

    /**
     * Retrieves the {@link MessageExchangeSnapshot} for a given Container, component and endpoint
     * 
     * @param session
     *            The Hibernate Session.
     * @param server
     *            The Container name
     * @param component
     *            The component name
     * @param endpoint
     *            The endpoint name
     * @return the {@link List} containing all retrieved Message Exchanges
     * @throws DAOException
     *             if an issue appears while retrieving the message exchanges snapshot.
     */
    public List<MessageExchangeSnapshot> retrieveByServerAndComponentAndEndpoint(Session session, String server,
            String component, String endpoint) throws DAOException
    {
        try
        {
            // All three of server, component and endpoint must match. A null in any of them yields
            // an empty list.
            String query = "from MessageExchangeSnapshot mes where mes.server = :server"
                    + " and mes.component = :component and mes.endpoint = :endpoint"
                    + " ORDER BY mes.petalsId";
            List<MessageExchangeSnapshot> result = (List<MessageExchangeSnapshot>) session.createQuery(query)
                    .setString("server", server).setString("component", component)
                    .setString("endpoint", endpoint).list();
            return result;
        }
        catch (Exception e)
        {
            throw new DAOException("Error retrieving MessageExchangeSnapshots using server,component,endpoint : "
                    + server + "," + component + "," + endpoint, e);
        }

    }

    /**
     * Delete the SnapShots recorded before the given time.
     * 
     * @param oldTime
     *            The time , in the number of milliseconds, before which the old snapshots should be deleted.
     * @param session
     *            The Hibernate Session
     * @throws DAOException
     *             if an issue appears while deleting all older message exchanges snapshot.
     */
    public void deleteOlder(Session session, long oldTime) throws DAOException
    {
        Transaction tx = null;
        try
        {
            // The delete runs in its own transaction on the caller's session, rolled back on
            // failure. A bulk HQL delete does not evict snapshots already loaded in that session.
            tx = session.beginTransaction();
            String hqlDelete = "delete MessageExchangeSnapshot m where m.time <= :oldTime";
            // The cutoff is bound as the decimal string of the millisecond value, e.g. 1000
            // becomes "1000". The <= also removes snapshots taken exactly at oldTime.
            session.createQuery(hqlDelete).setString("oldTime", String.valueOf(oldTime)).executeUpdate();

            tx.commit();
        }
        catch (Exception e)
        {
            if (tx != null)
            {
                tx.rollback();
            }
            // The message carries both a readable date and the raw milliseconds.
            throw new DAOException("Error deleting MessageExchangeSnapshots older than " + new Date(oldTime) + "("
                    + oldTime + ")", e);
        }

    }

    /**
     * Returns the total of {@link MessageExchangeSnapshot} objects.
     * 
     * @param session
     *            The Hibernate Session.
     * @return The total of {@link MessageExchangeSnapshot} objects in the snapshots table
     * @throws DAOException
     *             if an issue appears while getting the Messages Exchanges Snapshot count.
     */
    public long getMessagesExchangesSnapshotCount(Session session) throws DAOException
    {
        try
        {
            String query = "select count(*) from MessageExchangeSnapshot";
            // An aggregate without GROUP BY always yields exactly one row, so next() returns 0 on
            // an empty table rather than failing.
            return (Long) session.createQuery(query).iterate().next();
        }
        catch (Exception e)
        {
            throw new DAOException("Can't get MessageExchangesSnapshot count", e);
        }

    }

    /**
     * Returns the total of distinct {@link MessageExchangeSnapshot} objects.
     * 
     * @param session
     *            The Hibernate Session.
     * @return The total of distinct {@link MessageExchangeSnapshot} objects in the snapshots table
     * @throws DAOException
     *             if an issue appears while getting the Messages Exchanges Snapshot count.
     */
    public long getMessagesExchangesCount(Session session) throws DAOException
    {
        try
        {
            long result = 0;
            // Counts exchanges rather than snapshots. For example, three snapshots of one exchange
            // plus one of another give 2 here and 4 from getMessagesExchangesSnapshotCount.
            String query = "select count(distinct m.petalsId) from MessageExchangeSnapshot m";

            Iterator<?> it = session.createQuery(query).iterate();
            if (it != null)
            {
                result = (Long) it.next();
            }
            return result;
        }
        catch (Exception e)
        {
            throw new DAOException("Can't get MessageExchangesSnapshot count", e);
        }

    }
}
