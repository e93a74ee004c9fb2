/*
 * Tests MessageExchangeSnapshotDAO against a database started once for the class. Before each test
 * the table is emptied and four snapshots are stored through one session, which is kept for the
 * test and closed after it. Two exchanges share server c1 and component compA, and ex1 appears
 * twice. The expected counts below follow from that data. The tests cover the query and count
 * methods, deletion by time, and the generic create, update, lookup and delete methods.
 */
package org.ow2.petals.tools.webadmin.datacollector.dao.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.petals.tools.webadmin.datacollector.TestSupport;
import org.ow2.petals.tools.webadmin.datacollector.bo.message.MessageExchangeSnapshot;
import org.ow2.petals.tools.webadmin.datacollector.dao.DAOException;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;
import org.ow2.petals.tools.webadmin.datacollector.util.HibernateHelper;

public class MessageExchangeSnapshotDAOTest
{

    /**
     * The shared DAO instance, used by every test.
     */
    private final MessageExchangeSnapshotDAO dao = MessageExchangeSnapshotDAO.getInstance();

    /**
     * Opened in storeSnapshots and closed in closeSession, so each test works in one fresh
     * session.
     */
    private Session session;

    @BeforeClass
    public static void startDatabase() throws Exception
    {
        // Started on a free port so that parallel runs do not collide.
        CollectorServer.startDatabaseServer(TestSupport.freePort());
    }

    @Before
    public void storeSnapshots() throws DAOException
    {
        this.session = HibernateHelper.getSession();
        // Deletion is at or before the given time, so Long.MAX_VALUE empties the table of rows
        // left by earlier tests.
        this.dao.deleteOlder(this.session, Long.MAX_VALUE);
        // ex1 at 1000 and 2000, ex2 at 1500 on c1, and ex3 at 3000 on c2: four snapshots of three
        // ids.
        store("ex1", "active", "c1", "compA", "epA", 1000);
        store("ex1", "done", "c1", "compA", "epA", 2000);
        store("ex2", "active", "c1", "compB", "epB", 1500);
        store("ex3", "error", "c2", "compA", "epA", 3000);
    }

    @After
    public void closeSession()
    {
        this.session.close();
    }

    /**
     * Builds the exchange map that the snapshot constructor reads, and stores the snapshot, which
     * is returned so its id can be read after create.
     */
    private MessageExchangeSnapshot store(String petalsId, String status, String server, String component,
            String endpoint, long time) throws DAOException
    {
        Map<String, String> exchange = new HashMap<String, String>();
        exchange.put("petalsId", petalsId);
        exchange.put("status", status);
        exchange.put("component", component);
        exchange.put("endpoint", endpoint);
        MessageExchangeSnapshot snapshot = new MessageExchangeSnapshot(exchange, server, time);
        this.dao.create(this.session, snapshot);
        return snapshot;
    }

    /**
     * Flattens each snapshot to "id status server component endpoint time" so that whole lists can
     * be compared as strings.
     */
    private static List<String> describe(List<MessageExchangeSnapshot> snapshots)
    {
        List<String> result = new ArrayList<String>();
        for (MessageExchangeSnapshot s : snapshots)
        {
            result.add(s.getPetalsId() + " " + s.getStatus() + " " + s.getServer() + " " + s.getComponent() + " "
                    + s.getEndpoint() + " " + s.getTime());
        }
        return result;
    }

    @Test
    public void queriesFindAndCountStoredSnapshots() throws DAOException
    {
        // The results are sorted before comparing, so this check does not depend on the order that
        // retrieveAll returns.
        assertEquals(List.of("ex1 active c1 compA epA 1000", "ex1 done c1 compA epA 2000",
                "ex2 active c1 compB epB 1500", "ex3 error c2 compA epA 3000"), describe(this.dao
                .retrieveAll(this.session)).stream().sorted().toList());
        // Only ex1 at 1000 and ex2 at 1500 are active, and the test expects them in that order.
        assertEquals(List.of("ex1 active c1 compA epA 1000", "ex2 active c1 compB epB 1500"), describe(this.dao
                .retrieveByStatus(this.session, "active")));
        // ex1 was stored at 1000 and at 2000.
        assertEquals(2, this.dao.retrieveByPetalsId(this.session, "ex1").size());
        // c1 holds both ex1 snapshots and ex2.
        assertEquals(3, this.dao.retrieveByServer(this.session, "c1").size());
        // c1 with compA matches only the two ex1 snapshots; ex3 uses compA but is on c2.
        assertEquals(2, this.dao.retrieveByServerAndComponent(this.session, "c1", "compA").size());
        assertEquals(List.of("ex3 error c2 compA epA 3000"), describe(this.dao
                .retrieveByServerAndComponentAndEndpoint(this.session, "c2", "compA", "epA")));
        assertEquals(4, this.dao.getMessagesExchangesSnapshotCount(this.session));
        // The four snapshots have 3 distinct ids: ex1, ex2 and ex3.
        assertEquals(3, this.dao.getMessagesExchangesCount(this.session));
    }

    @Test
    public void deleteOlderRemovesSnapshotsTakenAtOrBeforeTheTime() throws DAOException
    {
        // Times 1000 and 1500 are at or before 1500 and are removed, so 2000 and 3000 remain.
        this.dao.deleteOlder(this.session, 1500);
        assertEquals(List.of("ex1 done c1 compA epA 2000", "ex3 error c2 compA epA 3000"), describe(this.dao
                .retrieveAll(this.session)));
    }

    @Test
    public void genericCrudActsOnStoredSnapshots() throws DAOException
    {
        MessageExchangeSnapshot snapshot = store("ex4", "active", "c2", "compC", "epC", 4000);
        // create gives the snapshot the id used by the lookups below.
        Serializable id = snapshot.getId();
        // Four snapshots from setup plus ex4 make 5.
        assertEquals(5, this.dao.retrieveAll(this.session, MessageExchangeSnapshot.class).size());

        snapshot.setStatus("done");
        this.dao.update(this.session, snapshot);
        // A second session reads the row as stored, rather than the changed object held by the
        // first session.
        Session other = HibernateHelper.getSession();
        assertEquals("done", ((MessageExchangeSnapshot) this.dao.retrieveById(other, MessageExchangeSnapshot.class,
                id)).getStatus());
        other.close();

        this.dao.delete(snapshot);
        other = HibernateHelper.getSession();
        try
        {
            // Looking up a deleted id must raise DAOException; returning normally reaches fail.
            this.dao.retrieveById(other, MessageExchangeSnapshot.class, id);
            fail("A deleted snapshot was found");
        }
        catch (DAOException e)
        {
            // expected
        }
        finally
        {
            other.close();
        }
    }
}
