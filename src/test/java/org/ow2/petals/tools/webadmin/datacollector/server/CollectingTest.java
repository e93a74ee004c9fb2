/*
 * Runs a CollectorServer against a StandIn process that serves two containers, c1 and c2, and
 * checks what reaches the snapshot table. Before each test the table is emptied, the StandIn is
 * started with the topology arguments, and the server connects through c1's port with queue
 * polling started. After each test both kinds of listening and the StandIn are stopped. Exchange
 * lines typed into the StandIn take the form "container petalsId component endpoint status".
 * Results are read in fresh sessions and awaited with TestSupport.waitFor, since other threads
 * write them.
 */
package org.ow2.petals.tools.webadmin.datacollector.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.petals.tools.webadmin.datacollector.TestSupport;
import org.ow2.petals.tools.webadmin.datacollector.TestSupport.StandIn;
import org.ow2.petals.tools.webadmin.datacollector.bo.message.MessageExchangeSnapshot;
import org.ow2.petals.tools.webadmin.datacollector.dao.message.MessageExchangeSnapshotDAO;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerNotInitializedException;
import org.ow2.petals.tools.webadmin.datacollector.util.HibernateHelper;

public class CollectingTest
{

    /**
     * Kept so the second test can restart the StandIn on the same ports and credentials.
     */
    private String[] topology;

    private StandIn standIn;

    private CollectorServer server;

    @BeforeClass
    public static void startDatabase() throws Exception
    {
        CollectorServer.startDatabaseServer(TestSupport.freePort());
    }

    /**
     * Arguments: domain, subdomain, user, password, then container:port for c1 and c2, each on its
     * own free port.
     */
    @Before
    public void startCollecting() throws Exception
    {
        Session session = HibernateHelper.getSession();
        MessageExchangeSnapshotDAO.getInstance().deleteOlder(session, Long.MAX_VALUE);
        session.close();
        int port = TestSupport.freePort();
        this.topology = new String[] {"dom", "sub", "admin", "secret", "c1:" + port,
            "c2:" + TestSupport.freePort()};
        this.standIn = new StandIn(this.topology);
        // The server is only given c1's port; c2 must be found through the topology.
        this.server = new CollectorServer("localhost", String.valueOf(port), "admin", "secret");
        // A short poll interval lets several polls fall within the test's one-second waits.
        this.server.setQueuesCollectingInterval(200);
        this.server.startQueuesListening();
    }

    @After
    public void stop() throws Exception
    {
        this.server.stopQueuesListening();
        this.server.stopMessagesListening();
        this.standIn.stop();
    }

    private static List<MessageExchangeSnapshot> recorded(String petalsId) throws Exception
    {
        // A fresh session on each call sees the rows that the collector threads have written since
        // the last read.
        Session session = HibernateHelper.getSession();
        try
        {
            return MessageExchangeSnapshotDAO.getInstance().retrieveByPetalsId(session, petalsId);
        }
        finally
        {
            session.close();
        }
    }

    private static boolean hasStatus(String petalsId, String status) throws Exception
    {
        return recorded(petalsId).stream().anyMatch(s -> s.getStatus().equals(status));
    }

    @Test
    public void notificationsAndQueuePollsAreRecorded() throws Exception
    {
        // This reads as container c1, exchange ex1, component compA, endpoint epA, status active,
        // and the assertion below checks each field.
        this.standIn.exchange("c1 ex1 compA epA active");
        // the notification, then at least two polls
        TestSupport.waitFor("ex1 polled", () -> recorded("ex1").size() >= 3);
        for (MessageExchangeSnapshot snapshot : recorded("ex1"))
        {
            assertEquals("c1 compA epA active", snapshot.getServer() + " " + snapshot.getComponent() + " "
                    + snapshot.getEndpoint() + " " + snapshot.getStatus());
        }

        this.standIn.exchange("c1 ex1 compA epA done");
        TestSupport.waitFor("ex1 done", () -> hasStatus("ex1", "done"));
        // Lets a poll that is already running finish before the count is taken.
        Thread.sleep(300);
        int count = recorded("ex1").size();
        Thread.sleep(1000);
        // The count must not change, so a done exchange is no longer polled.
        assertEquals("a done exchange is still polled", count, recorded("ex1").size());

        this.server.stopMessagesListening();
        this.server.stopQueuesListening();
        // Gives the stops time to take effect before the new exchange is sent.
        Thread.sleep(300);
        this.standIn.exchange("c2 ex2 compB epB active");
        Thread.sleep(1000);
        // With both kinds of listening stopped, the c2 exchange must leave no snapshot.
        assertTrue(recorded("ex2").isEmpty());
    }

    @Test
    public void collectionResumesWhenTheEsbComesBack() throws Exception
    {
        // A short interval lets several reconnection attempts happen during the waits below.
        this.server.setReconnectionInterval(200);
        this.standIn.stop();
        TestSupport.waitFor("the pool to empty", () -> {
            try
            {
                // Throws DataCollectorServerNotInitializedException once the server holds no
                // collector client, which shows that the pool has emptied.
                this.server.getDefaultCollectorClient();
                return false;
            }
            catch (DataCollectorServerNotInitializedException e)
            {
                return true;
            }
        });
        // let several reconnection attempts fail
        Thread.sleep(1000);

        // Same topology, so the containers come back at the addresses the server retries.
        this.standIn = new StandIn(this.topology);
        // The pool counts as rebuilt when both c1 and c2 are known again.
        TestSupport.waitFor("the pool to be rebuilt", () -> this.server.getContainersProperties().size() == 2);
        this.standIn.exchange("c2 ex3 compB epB active");
        // At least two rows, for example the notification and one poll, and an active status show
        // that collection runs again on c2.
        TestSupport.waitFor("ex3 recorded", () -> recorded("ex3").size() >= 2 && hasStatus("ex3", "active"));
    }
}
