package org.ow2.petals.tools.webadmin.datacollector.client;

import java.util.Map;
import java.util.Set;

import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;

/**
 * Reads the administration data of a container.
 */
public class AdminService
{

    private final CollectorClient client;

    AdminService(CollectorClient client)
    {
        this.client = client;
    }

    /**
     * Returns the domain's topology: one element per domain, subdomain and container, its kind under "type".
     */
    @SuppressWarnings("unchecked")
    public Set<Map<String, String>> getTopology() throws DataCollectorClientException
    {
        return (Set<Map<String, String>>) this.client.getAttribute("Topology");
    }
}
