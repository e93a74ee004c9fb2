/*
 * Tests CollectorServer against a StandIn topology. Before each test, free ports are picked and a
 * StandIn is built with domain dom, subdomain sub, credentials admin/secret, containers c1 and c2
 * started and c3 marked STOPPED. Each test that needs a server connects it to c1's port. The tests
 * then check the static database server's start and stop, the pool of collector clients built from
 * the topology, how connection failures are wrapped, and rebuilding after the topology changes.
 * Teardown stops queue listening on any server created, then stops the StandIn.
 */
package org.ow2.petals.tools.webadmin.datacollector.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ow2.petals.jmx.exception.ConnectionErrorException;
import org.ow2.petals.tools.webadmin.datacollector.TestSupport;
import org.ow2.petals.tools.webadmin.datacollector.TestSupport.StandIn;
import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorClientDoesNotExistException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;

public class CollectorServerTest
{

    private int port1;

    private int port2;

    private StandIn standIn;

    private CollectorServer server;

    @Before
    public void startStandIn() throws Exception
    {
        this.port1 = TestSupport.freePort();
        this.port2 = TestSupport.freePort();
        // The third field of c3's spec, STOPPED, lets the pool test show that a container which is
        // not started gets no client.
        this.standIn = new StandIn("dom", "sub", "admin", "secret", "c1:" + this.port1, "c2:"
                + this.port2, "c3:" + TestSupport.freePort() + ":STOPPED");
    }

    @After
    public void stop() throws Exception
    {
        // The server stays null when every connect in a test is expected to throw, as in
        // connectionFailuresEndInServerExceptions.
        if (this.server != null)
        {
            this.server.stopQueuesListening();
        }
        this.standIn.stop();
    }

    /**
     * Host and user are fixed; the port is a String so that an unparsable value can be passed.
     */
    private CollectorServer connect(String port, String password) throws DataCollectorServerException
    {
        return new CollectorServer("localhost", port, "admin", password);
    }

    /**
     * A set, so the check ignores the order in which containers come back.
     */
    private Set<String> containerNames() throws Exception
    {
        Set<String> names = new HashSet<String>();
        for (Map<String, String> container : this.server.getContainersProperties())
        {
            names.add(container.get("containerName"));
        }
        return names;
    }

    @Test
    public void databaseServerStartsAndStops() throws Exception
    {
        this.server = connect(String.valueOf(this.port1), "secret");
        try
        {
            // No database server has been started yet, so the check must fail with this exact
            // message.
            this.server.checkDatabaseIsRunning();
            fail("No database was started");
        }
        catch (DataCollectorServerException e)
        {
            assertEquals("Can't open connection to database server", e.getMessage());
        }

        int port = TestSupport.freePort();
        // The database server is started through a static method, apart from any instance, and the
        // instance then reports the port it listens on.
        CollectorServer.startDatabaseServer(port);
        this.server.checkDatabaseIsRunning();
        assertEquals(port, this.server.getDatabasePort());
        assertTrue(this.server.getDatabasePath().endsWith("datacollector-hsqldb/datacollector-database"));
        assertTrue(this.server.getDatabaseVersion().contains("2.7.4"));

        // A direct JDBC connection to the same port with user sa and an empty password must then
        // fail, which proves the server itself has stopped.
        CollectorServer.stopDatabaseServer();
        try
        {
            DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + port + "/datacollector-database", "sa", "");
            fail("The database server still answers");
        }
        catch (SQLException e)
        {
            // expected
        }
    }

    @Test
    public void poolHoldsTheStartedContainersOfTheTopology() throws Exception
    {
        this.server = connect(String.valueOf(this.port1), "secret");
        assertEquals("dom", this.server.getDomainProperties().get("name"));
        assertEquals("sub", this.server.getSubdomainsProperties().iterator().next().get("name"));
        // c3 is absent because it was declared STOPPED.
        assertEquals(Set.of("c1", "c2"), containerNames());
        for (Map<String, String> container : this.server.getContainersProperties())
        {
            // Each started container must report the port it was given: port1 for c1, otherwise
            // port2.
            assertEquals(container.get("containerName").equals("c1") ? String.valueOf(this.port1) : String
                    .valueOf(this.port2), container.get("jmxJNDIPort"));
        }
        assertEquals("c2", this.server.getCollectorClient("c2").getServerProperty("containerName"));
        // The default client may be either started container, so only membership is checked.
        assertTrue(Set.of("c1", "c2").contains(
                this.server.getDefaultCollectorClient().getServerProperty("containerName")));
        try
        {
            this.server.getCollectorClient("c3");
            fail("A stopped container has a client");
        }
        catch (DataCollectorClientDoesNotExistException e)
        {
            // expected
        }
    }

    @Test
    public void connectionFailuresEndInServerExceptions() throws Exception
    {
        try
        {
            // A port that is not a number fails while the JMX connection is being set up.
            connect("notaport", "secret");
            fail();
        }
        catch (DataCollectorServerException e)
        {
            assertEquals("Can't init JMX connection", e.getMessage());
        }
        try
        {
            // Nothing listens on a fresh free port, so the unreachable container shows up as a
            // ConnectionErrorException two causes deep.
            connect(String.valueOf(TestSupport.freePort()), "secret");
            fail();
        }
        catch (DataCollectorServerException e)
        {
            assertTrue(e.getCause().getCause() instanceof ConnectionErrorException);
        }
        try
        {
            // A wrong password is refused with a SecurityException, wrapped in a
            // DataCollectorClientException.
            connect(String.valueOf(this.port1), "wrong");
            fail();
        }
        catch (DataCollectorServerException e)
        {
            assertTrue(e.getCause() instanceof DataCollectorClientException);
            assertTrue(e.getCause().getCause() instanceof SecurityException);
        }
    }

    @Test
    public void refreshRebuildsThePoolFromTheNewTopology() throws Exception
    {
        this.server = connect(String.valueOf(this.port1), "secret");
        // c1 keeps port1 so that the server can still reach it, while c2 is dropped and c4 is
        // added on a new port.
        this.standIn.stop();
        this.standIn = new StandIn("dom", "sub", "admin", "secret", "c1:" + this.port1, "c4:"
                + TestSupport.freePort());
        // After initServer(true), the pool must match the new topology, with c2 gone and c4
        // present.
        this.server.initServer(true);
        assertEquals(Set.of("c1", "c4"), containerNames());
    }
}
