package org.ow2.petals.tools.webadmin.datacollector.client;

import java.util.List;
import java.util.Map;

import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;

/**
 * Reads the state of a container's queues.
 */
public class TransportMonitoringService
{

    private final CollectorClient client;

    TransportMonitoringService(CollectorClient client)
    {
        this.client = client;
    }

    /**
     * Returns the exchanges now waiting in the container's queues, each with its petalsId, status, component and
     * endpoint.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> getQueuedExchanges() throws DataCollectorClientException
    {
        return (List<Map<String, String>>) this.client.getAttribute("QueuedExchanges");
    }
}
