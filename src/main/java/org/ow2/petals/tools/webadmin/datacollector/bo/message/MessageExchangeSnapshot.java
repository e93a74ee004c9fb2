package org.ow2.petals.tools.webadmin.datacollector.bo.message;

import java.util.Map;

/**
 * The state of one message exchange as seen on one container at one time.
 */
public class MessageExchangeSnapshot
{

    private Long id;

    private String petalsId;

    private String status;

    private String server;

    private String component;

    private String endpoint;

    /**
     * Milliseconds since the epoch.
     */
    private long time;

    public MessageExchangeSnapshot()
    {
        // Used by Hibernate
    }

    /**
     * Builds the snapshot of an exchange described by its petalsId, status, component and endpoint
     * entries.
     */
    public MessageExchangeSnapshot(Map<String, String> exchange, String server, long time)
    {
        this.petalsId = exchange.get("petalsId");
        this.status = exchange.get("status");
        this.component = exchange.get("component");
        this.endpoint = exchange.get("endpoint");
        this.server = server;
        this.time = time;
    }

    public Long getId()
    {
        return this.id;
    }

    public String getPetalsId()
    {
        return this.petalsId;
    }

    public String getStatus()
    {
        return this.status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getServer()
    {
        return this.server;
    }

    public String getComponent()
    {
        return this.component;
    }

    public String getEndpoint()
    {
        return this.endpoint;
    }

    public long getTime()
    {
        return this.time;
    }
}
