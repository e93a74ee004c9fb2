package org.ow2.petals.tools.webadmin.datacollector.client.exception;

/**
 * Thrown when a collector client can't talk to its container. A lost connection has a
 * ConnectionErrorException as cause.
 */
public class DataCollectorClientException extends Exception
{

    private static final long serialVersionUID = 1L;

    public DataCollectorClientException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
