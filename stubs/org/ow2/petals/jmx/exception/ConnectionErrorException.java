/*
 * Stand-in for the one class of the ESB's JMX library that the data collector names: the library
 * is the ESB maker's and is not served here. CollectorClient throws it as the cause of a
 * DataCollectorClientException when a container can't be reached.
 */
package org.ow2.petals.jmx.exception;

public class ConnectionErrorException extends Exception
{

    private static final long serialVersionUID = 1L;

    public ConnectionErrorException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
