package org.ow2.petals.tools.webadmin.datacollector.server.exception;

/**
 * Thrown when the collector server can't connect to the ESB or use its database.
 */
public class DataCollectorServerException extends Exception
{

    private static final long serialVersionUID = 1L;

    public DataCollectorServerException(Throwable cause)
    {
        super(cause);
    }

    public DataCollectorServerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
