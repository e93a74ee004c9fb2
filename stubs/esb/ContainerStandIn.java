/*
 * Stand-in for the containers of an ESB domain, which are not available here. It is not the ESB:
 * each started container is a JMX RMI connector on loopback (RMI registry and objects on the
 * container's port, accepting only the given user and password) serving one MBean that answers the
 * domain's topology, says that its monitoring is on, sends one notification per exchange typed on
 * the standard input, and lists the exchanges that wait, while active, in its components' queues.
 *
 * Arguments: <domain> <subdomain> <user> <password> <name>:<port>[:<state>] ...
 * Input lines: <container> <petalsId> <component> <endpoint> <status>
 */
package esb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

public final class ContainerStandIn
{

    /**
     * What a container serves over JMX.
     */
    public interface ContainerMBean
    {
        Set<Map<String, String>> getTopology();

        boolean isMonitoring();

        List<Map<String, String>> getQueuedExchanges();
    }

    /**
     * One started container.
     */
    public static final class Container extends NotificationBroadcasterSupport implements ContainerMBean
    {
        private final Set<Map<String, String>> topology;

        /**
         * The active exchanges by petalsId.
         */
        private final Map<String, Map<String, String>> queued = new LinkedHashMap<String, Map<String, String>>();

        private long sequence = 0;

        Container(Set<Map<String, String>> topology)
        {
            this.topology = topology;
        }

        public Set<Map<String, String>> getTopology()
        {
            return this.topology;
        }

        public boolean isMonitoring()
        {
            return true;
        }

        public synchronized List<Map<String, String>> getQueuedExchanges()
        {
            return new ArrayList<Map<String, String>>(this.queued.values());
        }

        synchronized void exchange(String petalsId, String component, String endpoint, String status)
        {
            Map<String, String> exchange = element(null, "petalsId", petalsId, "component", component, "endpoint",
                    endpoint, "status", status);
            if ("active".equals(status))
            {
                this.queued.put(petalsId, exchange);
            }
            else
            {
                this.queued.remove(petalsId);
            }
            Notification notification = new Notification("esb.exchange", this, ++this.sequence, petalsId);
            notification.setUserData(exchange);
            sendNotification(notification);
        }
    }

    private final Map<String, Container> containers = new HashMap<String, Container>();

    private static Map<String, String> element(String type, String... keysAndValues)
    {
        Map<String, String> element = new HashMap<String, String>();
        if (type != null)
        {
            element.put("type", type);
        }
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            element.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return element;
    }

    /**
     * Starts the containers given in the arguments.
     */
    private static ContainerStandIn start(String... args) throws IOException, JMException
    {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        String user = args[2];
        String password = args[3];
        Set<Map<String, String>> topology = new HashSet<Map<String, String>>();
        topology.add(element("domain", "name", args[0]));
        topology.add(element("subdomain", "name", args[1], "domain", args[0]));
        List<String[]> started = new ArrayList<String[]>();
        for (String container : Arrays.copyOfRange(args, 4, args.length))
        {
            String[] spec = container.split(":");
            String state = (spec.length > 2) ? spec[2] : "STARTED";
            topology.add(element("container", "containerName", spec[0], "host", "localhost", "jmxRMIPort", spec[1],
                    "user", user, "password", password, "state", state));
            if ("STARTED".equals(state))
            {
                started.add(spec);
            }
        }
        ContainerStandIn standIn = new ContainerStandIn();
        for (String[] spec : started)
        {
            Container container = new Container(topology);
            standIn.serve(container, Integer.parseInt(spec[1]), user, password);
            standIn.containers.put(spec[0], container);
        }
        return standIn;
    }

    private void serve(Container container, int port, String user, String password) throws IOException, JMException
    {
        // One factory for the registry and the connector, so that both share the port
        RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
        LocateRegistry.createRegistry(port, null, loopback);
        MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
        mbeanServer.registerMBean(container, new ObjectName("esb:type=Container"));
        Map<String, Object> environment = new HashMap<String, Object>();
        environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        environment.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            if (!Arrays.equals(new Object[] {user, password}, (Object[]) credentials))
            {
                throw new SecurityException("Bad credentials");
            }
            return new Subject();
        });
        JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://127.0.0.1:" + port
                + "/jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), environment, mbeanServer).start();
    }

    /**
     * Makes a container report one exchange: <container> <petalsId> <component> <endpoint> <status>.
     */
    private void exchange(String line)
    {
        String[] fields = line.trim().split("\\s+");
        Container container = this.containers.get(fields[0]);
        if ((fields.length != 5) || (container == null))
        {
            System.err.println("Expected: <started container> <petalsId> <component> <endpoint> <status>");
            return;
        }
        container.exchange(fields[1], fields[2], fields[3], fields[4]);
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 5)
        {
            System.err.println("Arguments: <domain> <subdomain> <user> <password> <name>:<port>[:<state>] ...");
            System.exit(1);
        }
        ContainerStandIn standIn = start(args);
        System.out.println("ESB stand-in ready, containers " + standIn.containers.keySet()
                + "; type <container> <petalsId> <component> <endpoint> <status>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            standIn.exchange(line);
        }
        // Serve until killed
        Thread.currentThread().join();
    }
}
