package org.ow2.petals.tools.webadmin.datacollector.server.exception;

/**
 * Thrown when no collector client is registered under the name asked for.
 */
public class DataCollectorClientDoesNotExistException extends Exception
{

    private static final long serialVersionUID = 1L;

    public DataCollectorClientDoesNotExistException(String message)
    {
        super(message);
    }
}
