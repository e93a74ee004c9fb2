package org.ow2.petals.tools.webadmin.datacollector.server.exception;

/**
 * Thrown when the collector server holds no topology or no collector client.
 */
public class DataCollectorServerNotInitializedException extends Exception
{

    private static final long serialVersionUID = 1L;

    public DataCollectorServerNotInitializedException()
    {
        super("The collector server holds no data from the ESB");
    }
}
