/*
 * Starts the collector database and a collector server on one ESB from the command-line arguments,
 * prints the domain, subdomain and container properties, and then blocks on standard input while
 * collection runs. After Enter it reads the recorded snapshots through one Hibernate session,
 * prints their counts and each snapshot, and then stops the listeners and the database.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.hibernate.Session;
import org.ow2.petals.tools.webadmin.datacollector.bo.message.MessageExchangeSnapshot;
import org.ow2.petals.tools.webadmin.datacollector.dao.message.MessageExchangeSnapshotDAO;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;
import org.ow2.petals.tools.webadmin.datacollector.util.HibernateHelper;

/**
 * Collects from an ESB until a line is entered, then prints what was recorded.
 * 
 * Arguments: <database port> <host> <JNDI port> <user> <password>
 */
public class CollectorExample
{

    public static void main(String[] args) throws Exception
    {
        // args[0] is the database port; args[2], the JNDI port, is passed on to the server as a
        // string.
        CollectorServer.startDatabaseServer(Integer.parseInt(args[0]));
        CollectorServer server = new CollectorServer(args[1], args[2], args[3], args[4]);
        System.out.println("Domain: " + server.getDomainProperties());
        System.out.println("Subdomains: " + server.getSubdomainsProperties());
        System.out.println("Containers: " + server.getContainersProperties());
        System.out.println("Collecting; press Enter to stop");
        // Only the end of the typed line matters; its text is discarded.
        new BufferedReader(new InputStreamReader(System.in)).readLine();

        Session session = HibernateHelper.getSession();
        MessageExchangeSnapshotDAO dao = MessageExchangeSnapshotDAO.getInstance();
        // The second count is of exchanges, not of snapshots: in the DAO test, snapshots with ids
        // ex1, ex1, ex2 and ex3 count as 3 exchanges.
        System.out.println(dao.getMessagesExchangesSnapshotCount(session) + " snapshots of "
                + dao.getMessagesExchangesCount(session) + " exchanges");
        for (MessageExchangeSnapshot snapshot : dao.retrieveAll(session))
        {
            // getTime is in milliseconds since the epoch, which is what Date expects.
            System.out.println(snapshot.getPetalsId() + " " + snapshot.getStatus() + " on " + snapshot.getServer()
                    + " " + snapshot.getComponent() + " " + snapshot.getEndpoint() + " at "
                    + new java.util.Date(snapshot.getTime()));
        }
        session.close();

        server.stopQueuesListening();
        server.stopMessagesListening();
        CollectorServer.stopDatabaseServer();
        // Ends the JVM even if other threads are still running.
        System.exit(0);
    }
}
