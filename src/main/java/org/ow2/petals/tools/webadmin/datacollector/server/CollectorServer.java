package org.ow2.petals.tools.webadmin.datacollector.server;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hsqldb.Server;
import org.ow2.petals.jmx.exception.ConnectionErrorException;
import org.ow2.petals.tools.webadmin.datacollector.client.CollectorClient;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;
import org.ow2.petals.tools.webadmin.datacollector.dao.DAOException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorClientDoesNotExistException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerNotInitializedException;
import org.ow2.petals.tools.webadmin.datacollector.util.CollectorThread;
import org.ow2.petals.tools.webadmin.datacollector.util.HibernateHelper;
import org.ow2.petals.tools.webadmin.datacollector.util.Queuesmanager;
import org.ow2.petals.tools.webadmin.datacollector.util.ReconnectionThread;
import org.ow2.petals.tools.webadmin.datacollector.util.StringHelper;

/**
 * The CollectorServer class is a facade of the different JMX collectors clients.
 */
public final class CollectorServer
{

    /**
     * The Map of Collector Clients.
     */
    private Map<String, CollectorClient> collectorClients;
    /**
     * The wrapper of the PEtALS's subdomains topology.
     */
    private Set<Map<String, String>> subdomainsProperties;
    /**
     * The wrapper of the PEtALS's domain topology.
     */
    private Map<String, String> domainProperties;
    /**
     * The HSQL Database Server started by the CollectorServer.
     */
    private static Server hsqlServer;
    /**
     * The thread periodically collecting the queues.
     */
    private CollectorThread collectorThread;
    /**
     * The queues collecting interval.
     */
    private int queuesCollectingInterval = 10000;

    /**
     * The interval of the automatic reconnection.
     */
    private int reconnectionInterval = 10000;

    /**
     * The number of attempts for the reconnection to PEtALS
     */
    private int reconnectionAttempts = 30;
    /**
     * Milliseconds since the epoch at construction, exposed through getStartTime.
     */
    private long startTime;

    private ReconnectionThread reconnectionThread;

    private Queuesmanager queuesManager = new Queuesmanager();

    final static Logger log = Logger.getLogger(CollectorServer.class);

    private String host;
    private String jndiPort;
    private String user;
    private String password;

    /**
     * The name of the Datacollector database
     */
    public static final String dbName = "datacollector-database";
    /**
     * The name of the directory containing the Datacollector database
     */
    public static final String dbDirectory = "datacollector-hsqldb";

    /**
     * Constructs a new monitoring collector server.
     * 
     * @param host
     *            The PEtALS's host to collect info from.
     * @param jndiPort
     *            The PEtALS's server jndi port to collect info from.
     * @param user
     *            The administration user of the PEtALS server to collect info from.
     * @param pwd
     *            The administration password of the PEtALS server to collect info from.
     * @throws DataCollectorServerException
     *             if a local issue appears while creating the Collector Server.
     */
    public CollectorServer(String host, String jndiPort, String user, String pwd) throws DataCollectorServerException
    {
        this.host = host;
        this.jndiPort = jndiPort;
        this.password = pwd;
        this.user = user;

        // Host, port and credentials are stored before initServer because it reads them from the
        // fields.
        this.startTime = new Date().getTime();
        this.collectorClients = new HashMap<String, CollectorClient>();
        this.subdomainsProperties = new HashSet<Map<String, String>>();
        // With refresh false, initServer also starts the queue collector thread.
        this.initServer(false);
    }

    /**
     * Rebuilds the client pool from the domain topology. With refresh true, existing clients are
     * stopped, disconnected and cleared first, and the running collector thread is kept rather
     * than restarted. domainProperties is not cleared; it is only overwritten when a domain
     * element is found.
     */
    public void initServer(boolean refresh) throws DataCollectorServerException
    {
        // If this is refresh operation, disconnect any existing client
        if (refresh)
        {
            for (CollectorClient collectorClient : this.collectorClients.values())
            {
                // Stopping and disconnecting sit in separate try blocks, so a client that fails to
                // stop listening is still disconnected.
                try
                {
                    if (collectorClient.getMonitoringService().isMonitoring())
                    {
                        collectorClient.getMonitoringService().stopListening();
                    }
                }
                catch (DataCollectorClientException e)
                {
                    log.error(e);
                }

                try
                {
                    collectorClient.disconnect();
                }
                catch (DataCollectorClientException e)
                {
                    log.error(e);
                }
            }
            // The maps are cleared after the loop, not inside it, which avoids modifying the map
            // while iterating its values.
            this.collectorClients.clear();
            this.subdomainsProperties.clear();
        }

        // Initialization
        try
        {
            // A non-numeric jndiPort throws NumberFormatException, which is translated below. This
            // first client is used only to read the topology and is disconnected right after.
            CollectorClient firstClient = new CollectorClient(this.host, Integer.valueOf(this.jndiPort), this.user,
                this.password);
            Set<Map<String, String>> topology;
            try
            {
                topology = firstClient.getAdminService().getTopology();
            }
            finally
            {
                firstClient.disconnect();
            }

            // Elements are classified by their "type" value. The last domain element wins, and
            // only containers in state STARTED get a client; anything else is ignored.
            for (Map<String, String> topologyElement : topology)
            {
                if ("domain".equals(topologyElement.get("type")))
                {
                    this.domainProperties = topologyElement;
                }
                else if ("subdomain".equals(topologyElement.get("type")))
                {
                    this.subdomainsProperties.add(topologyElement);
                }
                else if ("container".equals(topologyElement.get("type"))
                        && "STARTED".equals(topologyElement.get("state")))
                {
                    // Expose the container's JMX port under the key the CollectorClient reads
                    topologyElement.put("jmxJNDIPort", topologyElement.remove("jmxRMIPort"));
                    // remove returns the previous value, so a container without jmxRMIPort ends up
                    // with a null jmxJNDIPort.
                    CollectorClient cc = new CollectorClient(topologyElement);
                    // Clients are keyed by containerName. A duplicate name replaces the earlier
                    // client in the map without disconnecting it.
                    this.collectorClients.put(cc.getServerProperty("containerName"), cc);
                    try
                    {
                        if (cc.getMonitoringService().isMonitoring())
                        {
                            cc.getMonitoringService().startListening();
                        }
                    }
                    catch (DataCollectorClientException e)
                    {
                        // The client stays in the pool even when marked STOPPED.
                        log.debug(e);
                        // The container can't be monitored: mark it as stopped
                        cc.addContainerProperty("state", "STOPPED");
                    }
                }
            }

            if (!refresh)
            {
                this.startQueuesListening();
            }

        }
        catch (DataCollectorClientException e)
        {
            throw new DataCollectorServerException(e);
        }
        catch (NumberFormatException e)
        {
            throw new DataCollectorServerException("Can't init JMX connection", e);
        }
    }

    /**
     * Opens a session and its JDBC connection to prove the database is reachable. Only
     * HibernateException is translated, and the session is always closed.
     */
    public void checkDatabaseIsRunning() throws DataCollectorServerException
    {
        Session session = null;
        try
        {
            session = HibernateHelper.getSession();
            Connection con = session.connection();
            log.debug("Connection to database server OK : " + con.toString());
        }
        catch (HibernateException e)
        {
            throw new DataCollectorServerException("Can't open connection to database server", e);
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }
    }

    /**
     * Retrieves the collector client of the given server.
     * 
     * @param serverName
     *            The name of the collector client to be retrieved.
     * @return The collector client registered under the given name.
     * @throws DataCollectorServerException
     *             if an issue appears while retrieving the CollectorClient using its name
     * @throws DataCollectorClientDoesNotExistException
     *             if the CollectorClient using the given name doesn't exist.
     * @throws DataCollectorServerNotInitializedException
     *             in case there are no collector client
     */
    public CollectorClient getCollectorClient(String serverName) throws DataCollectorServerException,
            DataCollectorClientDoesNotExistException, DataCollectorServerNotInitializedException
    {
        // An empty pool is reported as not initialized, distinct from an unknown server name.
        if ((this.collectorClients == null) || this.collectorClients.isEmpty())
        {
            throw new DataCollectorServerNotInitializedException();
        }
        if (this.collectorClients.containsKey(serverName))
        {
            return this.collectorClients.get(serverName);
        }
        throw new DataCollectorClientDoesNotExistException("Can't find " + serverName + " JMX client");
    }

    /**
     * Returns the properties of PEtALS's domain in the wished format.
     * 
     * @return The properties of PEtALS's domain in the wished format.
     * @throws DataCollectorServerNotInitializedException
     *             if there are no domain properties
     */
    public Map<String, String> getDomainProperties() throws DataCollectorServerNotInitializedException
    {
        if (this.domainProperties.isEmpty())
        {
            throw new DataCollectorServerNotInitializedException();
        }
        return this.domainProperties;
    }

    /**
     * Returns the properties of PEtALS's subdomains in the wished format.
     * 
     * @return The properties of PEtALS's subdomains in the wished format.
     * @throws DataCollectorServerNotInitializedException
     *             if there are no subdomain properties
     */
    public Set<Map<String, String>> getSubdomainsProperties() throws DataCollectorServerNotInitializedException
    {
        if (this.subdomainsProperties.isEmpty())
        {
            throw new DataCollectorServerNotInitializedException();
        }
        return this.subdomainsProperties;
    }

    /**
     * Returns the properties of PEtALS's containers in the wished format.
     * 
     * @return The properties of PEtALS's containers in the wished format.
     * @throws DataCollectorServerNotInitializedException
     *             if there are not collector client
     */
    public Set<Map<String, String>> getContainersProperties() throws DataCollectorServerNotInitializedException
    {
        if (this.collectorClients.isEmpty())
        {
            throw new DataCollectorServerNotInitializedException();
        }
        // Each call builds a new set of the clients' container property maps. Two containers with
        // equal property maps collapse into one entry.
        Set<Map<String, String>> result = new HashSet<Map<String, String>>();
        for (String client : this.collectorClients.keySet())
        {
            result.add(this.collectorClients.get(client).getContainerProperties());
        }
        return result;
    }

    /**
     * Retrieves any Collector Client registered on the Collector Server instance.
     * 
     * @return The default collector client.
     * @throws DataCollectorServerException
     *             if an issue appears while retrieving a CollectorClient.
     * @throws DataCollectorServerNotInitializedException
     *             if there are not collector client
     */
    public CollectorClient getDefaultCollectorClient() throws DataCollectorServerException,
            DataCollectorServerNotInitializedException
    {
        if ((this.collectorClients == null) || this.collectorClients.isEmpty())
        {
            throw new DataCollectorServerNotInitializedException();
        }
        // HashMap order is unspecified, so which client is returned may vary.
        return this.collectorClients.values().iterator().next();
    }

    /**
     * Starts the embedded database server
     * 
     * @param port
     *            The port of the database server
     * @throws DataCollectorServerException
     *             if an issue appears while starting the database server.
     */
    public static void startDatabaseServer(int port) throws DataCollectorServerException
    {
        // Start the server if needed
        try
        {
            // The server is static and created once per JVM. The port only takes effect on the
            // first call, though each call configures Hibernate with the given port.
            if (hsqlServer == null)
            {
                hsqlServer = (Server) Class.forName("org.hsqldb.Server").newInstance();
                // Database slot 0, at a path relative to the working directory:
                // datacollector-hsqldb/datacollector-database.
                hsqlServer.setDatabasePath(0, dbDirectory + "/" + dbName);
                hsqlServer.setDatabaseName(0, dbName);
                hsqlServer.setPort(port);
                hsqlServer.setSilent(true);
                hsqlServer.setTrace(false);
            }
            hsqlServer.checkRunning(true);
        }
        // If a runtime exception occurred, the server is not running so start it
        catch (RuntimeException re)
        {
            hsqlServer.start();
        }
        catch (InstantiationException e)
        {
            throw new DataCollectorServerException("Can't start database server", e);
        }
        catch (IllegalAccessException e)
        {
            throw new DataCollectorServerException("Can't start database server", e);
        }
        catch (ClassNotFoundException e)
        {
            throw new DataCollectorServerException("Can't start database server", e);
        }

        String url = "jdbc:hsqldb:hsql://localhost:" + port + "/" + dbName;
        HibernateHelper.configureSession("org.hsqldb.jdbcDriver", url, "sa", "");

    }

    /**
     * Starts the CollectorThread that will frequently collect the messages.
     */
    public void startQueuesListening()
    {
        // Stop the current collector if exists
        this.stopQueuesListening();

        // Start a new collector
        this.collectorThread = new CollectorThread(this);
        // Any previous thread is only interrupted, not joined, so it may still be finishing when
        // the new one starts.
        this.collectorThread.start();
    }

    /**
     * Stops the embedded database server.
     */
    public static void stopDatabaseServer()
    {
        if (hsqlServer != null)
        {
            Session session = null;
            try
            {
                // Shutdown failures are logged, not thrown. The session opened here is always
                // closed in finally.
                session = HibernateHelper.getSession();
                hsqlServer.stop();
                hsqlServer.shutdown();
            }
            catch (Exception e)
            {
                log.error("Can't shutdown database", e);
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

    /**
     * Stops the CollectorThread thus the queue polling.
     */
    public void stopQueuesListening()
    {
        if ((this.collectorThread != null) && this.collectorThread.isAlive())
        {
            this.collectorThread.interrupt();
        }
    }

    public void stopMessagesListening()
    {
        try
        {
            if (this.collectorClients != null)
            {
                // The first client that fails to stop ends the loop, and the remaining clients
                // keep listening.
                for (CollectorClient c : this.collectorClients.values())
                {
                    c.getMonitoringService().stopListening();
                }
            }
        }
        catch (DataCollectorClientException e)
        {
            log.info("Couldn't remove message listener from PEtALS", e);
        }

    }

    /**
     * Collects the status of the PEtALS's queues.
     */
    public void collectAllQueues()
    {
        // for each container, loop
        String currentClient = "";
        try
        {
            if (this.collectorClients != null)
            {
                for (String client : this.collectorClients.keySet())
                {
                    // Records the client being processed so the catch knows which one failed. The
                    // first exception also skips the remaining clients for this round.
                    currentClient = client;
                    if (queuesManager != null)
                    {
                        queuesManager.collectQueues(client, this.collectorClients.get(client)
                                .getTransportMonitoringService());
                    }
                }
            }

        }
        catch (DataCollectorClientException e)
        {
            log.error("Can't retrieve queues status", e);
            // On a connection error, the failing client is removed from the pool when its failure check fails
            if (e.getCause() instanceof ConnectionErrorException)
            {
                // If current collector client still in the pool
                if (StringHelper.isNotNullAndNotEmpty(currentClient)
                        && this.collectorClients.containsKey(currentClient))
                {
                    CollectorClient cc = this.collectorClients.get(currentClient);

                    // Removal is safe here because the exception has already left the iteration
                    // over the map.
                    if (!cc.checkConnectionFailedCount())
                    {
                        // We remove the client
                        this.collectorClients.remove(currentClient);
                        // If no more client to listen messages, tries reconnections
                        if ((this.collectorClients == null) || this.collectorClients.isEmpty())
                        {
                            log.info("PEtALS connection seems to be lost, reconnection timer starting");
                            // A reconnection thread is started only when the last client has been
                            // removed.
                            this.reconnectionThread = new ReconnectionThread(this);
                            this.reconnectionThread.start();
                        }
                    }
                }
            }
        }
        catch (DAOException e)
        {
            log.error("Can't retreive queues status", e);
        }
    }

    public int getQueuesCollectingInterval()
    {
        return this.queuesCollectingInterval;
    }

    /**
     * The new interval is stored and pushed to the running collector thread if one exists.
     */
    public void setQueuesCollectingInterval(int freq)
    {
        this.queuesCollectingInterval = freq;
        if (this.collectorThread != null)
        {
            this.collectorThread.setRefreshFrequency(freq);
        }
    }

    public int getReconnectionInterval()
    {
        return this.reconnectionInterval;
    }

    /**
     * Sets the refresh interval for the reconnection timer
     * 
     * @param reconnectionInterval
     *            The new interval in ms
     */
    public void setReconnectionInterval(int reconnectionInterval)
    {
        // The new interval is pushed to an existing reconnection thread as well as stored.
        this.reconnectionInterval = reconnectionInterval;
        if (this.reconnectionThread != null)
        {
            this.reconnectionThread.setRefreshFrequency(reconnectionInterval);
        }
    }

    public int getReconnectionAttempts()
    {
        return this.reconnectionAttempts;
    }

    /**
     * Sets the number of attempts for the reconnection
     * 
     * @param reconnectionAttempts
     *            The number of attempts.
     */
    public void setReconnectionAttempts(int reconnectionAttempts)
    {
        this.reconnectionAttempts = reconnectionAttempts;
        if (this.reconnectionThread != null)
        {
            this.reconnectionThread.setMaxAttempts(reconnectionAttempts);
        }
    }

    /**
     * Valid only after startDatabaseServer has created the server.
     */
    public String getDatabasePath()
    {
        return hsqlServer.getDatabasePath(0, true);
    }

    public int getDatabasePort()
    {
        return hsqlServer.getPort();
    }

    public long getStartTime()
    {
        return this.startTime;
    }

    /**
     * Returns "unknown" until the database server has been created.
     */
    public String getDatabaseVersion()
    {
        String result = "unknown";
        if (hsqlServer != null)
        {
            result = hsqlServer.getProductName() + " " + hsqlServer.getProductVersion();
        }
        return result;
    }

}
