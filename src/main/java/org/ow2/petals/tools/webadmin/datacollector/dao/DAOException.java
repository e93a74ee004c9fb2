package org.ow2.petals.tools.webadmin.datacollector.dao;

/**
 * Thrown when a Data Access Object can't read or write the database.
 */
public class DAOException extends Exception
{

    private static final long serialVersionUID = 1L;

    public DAOException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
