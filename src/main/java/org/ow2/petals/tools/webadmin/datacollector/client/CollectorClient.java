package org.ow2.petals.tools.webadmin.datacollector.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.ow2.petals.jmx.exception.ConnectionErrorException;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;

/**
 * The JMX client of one ESB container. It reaches the container's MBean through the RMI
 * connector registered under the container's JNDI port, and hands out the services built on it.
 */
public class CollectorClient
{

    /**
     * The MBean through which a container answers.
     */
    private static final String CONTAINER_MBEAN = "esb:type=Container";

    /**
     * The number of connection failures after which the client leaves the pool.
     */
    private static final int MAX_CONNECTION_FAILURES = 3;

    private final Map<String, String> containerProperties;

    private final JMXConnector connector;

    private final MBeanServerConnection connection;

    private int connectionFailedCount = 0;

    private final AdminService adminService = new AdminService(this);

    private final MonitoringService monitoringService = new MonitoringService(this);

    private final TransportMonitoringService transportMonitoringService = new TransportMonitoringService(this);

    /**
     * One call on the container's MBean.
     */
    interface JmxCall<T>
    {
        T call(MBeanServerConnection connection, ObjectName mbean) throws JMException, IOException;
    }

    /**
     * Connects to the container at host:port.
     * 
     * @throws DataCollectorClientException
     *             if the container can't be reached (caused by a ConnectionErrorException) or refuses the credentials.
     */
    public CollectorClient(String host, int port, String user, String password) throws DataCollectorClientException
    {
        this(new HashMap<String, String>(), host, port, user, password);
    }

    /**
     * Connects to the container described by its host, jmxJNDIPort, user and password properties, and keeps
     * those properties.
     */
    public CollectorClient(Map<String, String> containerProperties) throws DataCollectorClientException
    {
        this(containerProperties, containerProperties.get("host"), Integer.parseInt(containerProperties
                .get("jmxJNDIPort")), containerProperties.get("user"), containerProperties.get("password"));
    }

    private CollectorClient(Map<String, String> containerProperties, String host, int port, String user,
            String password) throws DataCollectorClientException
    {
        this.containerProperties = containerProperties;
        Map<String, Object> environment = new HashMap<String, Object>();
        environment.put(JMXConnector.CREDENTIALS, new String[] {user, password});
        try
        {
            this.connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host
                    + ":" + port + "/jmxrmi"), environment);
            this.connection = this.connector.getMBeanServerConnection();
        }
        catch (IOException e)
        {
            throw connectionError(host + ":" + port, e);
        }
        catch (SecurityException e)
        {
            throw new DataCollectorClientException("Connection to " + host + ":" + port + " refused", e);
        }
    }

    private static DataCollectorClientException connectionError(String where, IOException e)
    {
        return new DataCollectorClientException("Can't reach " + where, new ConnectionErrorException(e
                .getMessage(), e));
    }

    /**
     * Runs a call on the container's MBean. A failure of the connection is thrown with a
     * ConnectionErrorException as cause.
     */
    <T> T call(JmxCall<T> jmxCall) throws DataCollectorClientException
    {
        try
        {
            return jmxCall.call(this.connection, new ObjectName(CONTAINER_MBEAN));
        }
        catch (IOException e)
        {
            throw connectionError(getServerProperty("containerName"), e);
        }
        catch (JMException e)
        {
            throw new DataCollectorClientException("JMX call to " + getServerProperty("containerName") + " failed",
                    e);
        }
    }

    Object getAttribute(String attribute) throws DataCollectorClientException
    {
        return call((connection, mbean) -> connection.getAttribute(mbean, attribute));
    }

    public AdminService getAdminService()
    {
        return this.adminService;
    }

    public MonitoringService getMonitoringService()
    {
        return this.monitoringService;
    }

    public TransportMonitoringService getTransportMonitoringService()
    {
        return this.transportMonitoringService;
    }

    public String getServerProperty(String key)
    {
        return this.containerProperties.get(key);
    }

    public void addContainerProperty(String key, String value)
    {
        this.containerProperties.put(key, value);
    }

    public Map<String, String> getContainerProperties()
    {
        return this.containerProperties;
    }

    /**
     * Closes the JMX connection.
     */
    public void disconnect() throws DataCollectorClientException
    {
        try
        {
            this.connector.close();
        }
        catch (IOException e)
        {
            throw connectionError(getServerProperty("containerName"), e);
        }
    }

    /**
     * Counts one more connection failure.
     * 
     * @return true while the client may stay in the pool, false once it failed more than MAX_CONNECTION_FAILURES
     *         times.
     */
    public boolean checkConnectionFailedCount()
    {
        this.connectionFailedCount++;
        return this.connectionFailedCount <= MAX_CONNECTION_FAILURES;
    }
}
