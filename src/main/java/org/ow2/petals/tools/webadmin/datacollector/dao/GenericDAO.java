package org.ow2.petals.tools.webadmin.datacollector.dao;

import java.io.Serializable;
import java.util.List;

import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.ow2.petals.tools.webadmin.datacollector.util.HibernateHelper;

/**
 * A generic class most of Hibernate Objects extend. Provides method for creating, reading, updating and deleting
 * objects from a given class.
 */
public class GenericDAO
{

    /**
     * Creates a new Object.
     * 
     * @param session
     *            The Hibernate Session.
     * @param o
     *            The Object to be recorded.
     * @throws DAOException
     *             if an issue appears while creating a new object.
     */
    public void create(Session session, Object o) throws DAOException
    {
        // The transaction is declared outside the try so the catch can roll back, but only if
        // beginTransaction actually returned one.
        Transaction tx = null;
        try
        {
            tx = session.beginTransaction();
            session.save(o);
            tx.commit();
        }
        catch (Exception e)
        {
            if (tx != null)
            {
                tx.rollback();
            }
            // A null object makes save fail. Its class name is read only when present, so building
            // the error message cannot itself throw.
            if (o != null)
            {
                throw new DAOException("Error creating new " + o.getClass().getName(), e);
            }
            throw new DAOException("Error creating new Object of type null", e);
        }
    }

    /**
     * Deletes an object.
     * 
     * @param o
     *            The Object to be deleted.
     * @throws DAOException
     *             if an issue appears while deleting an object.
     */
    public void delete(Object o) throws DAOException
    {
        // Unlike the other methods, delete opens its own session through HibernateHelper instead
        // of using a caller-supplied one.
        Session session = null;
        Transaction tx = null;
        try
        {
            // A failing static initializer in the helper surfaces as ExceptionInInitializerError.
            // That is an Error, not an Exception, so it needs its own catch.
            session = HibernateHelper.getSession();
        }
        catch (ExceptionInInitializerError e)
        {
            throw new DAOException("Error in Hibernate Session instanciation", e);
        }
        catch (Exception e)
        {
            throw new DAOException("Error in Hibernate Session instanciation", e);
        }
        try
        {
            tx = session.beginTransaction();
            session.delete(o);
            tx.commit();
        }
        catch (Exception e)
        {
            if (tx != null)
            {
                tx.rollback();
            }
            if (o != null)
            {
                throw new DAOException("Error deleting " + o.getClass().getName(), e);
            }
            throw new DAOException("Error deleting Object of type null", e);
        }
    }

    /**
     * Used by Hibernate to retrieve all Objects of the given type.
     * 
     * @param session
     *            The Hibernate Session.
     * @param clazz
     *            The Class we want to retrieve Objects.
     * @return The Objects of the given type.
     * @throws DAOException
     *             if an issue appears while retrieving all Objects.
     */
    public List<?> retrieveAll(Session session, Class<?> clazz) throws DAOException
    {
        try
        {
            // The HQL is built from the fully qualified class name. A null clazz throws here and
            // is reported below as "type null".
            Query qr = session.createQuery("from " + clazz.getName());
            if (qr == null)
            {
                return null;
            }
            return qr.list();

        }
        catch (Exception e)
        {
            if (clazz != null)
            {
                throw new DAOException("Error retrieving all" + clazz.getName(), e);
            }
            throw new DAOException("Error retrieving all Objects of type null", e);
        }
    }

    /**
     * Used by Hibernate to retrieve an Object of the given type and the Id.
     * 
     * @param session
     *            The Hibernate Session.
     * @param clazz
     *            The Class we want to retrieve Objects.
     * @param id
     *            The Id of the Object.
     * @return The retrieved Object.
     * @throws DAOException
     *             if an issue appears while retrieving the requested Object.
     */
    public Object retrieveById(Session session, Class<?> clazz, Serializable id) throws DAOException
    {
        try
        {
            // load may return an uninitialized proxy. A missing row can then surface only when the
            // proxy is first used, outside this try.
            return session.load(clazz, id);
        }
        catch (ObjectNotFoundException e)
        {
            throw new DAOException("Error loading " + clazz.getName() + " with id : " + id, e);
        }
        catch (Throwable e)
        {
            if (clazz != null)
            {
                throw new DAOException("Error loading " + clazz.getName() + " with id : " + id, e);
            }
            throw new DAOException("Error retrieving an Object of type null", e);
        }
    }

    /**
     * Used by Hibernate to update an Object.
     * 
     * @param session
     *            The Hibernate Session.
     * @param o
     *            The new Object to be saved in the database.
     * @throws DAOException
     *             if an issue appears while updating an Object.
     */
    public void update(Session session, Object o) throws DAOException
    {
        Transaction tx = null;
        try
        {
            tx = session.beginTransaction();
            session.update(o);
            tx.commit();
        }
        catch (Exception e)
        {
            if (tx != null)
            {
                tx.rollback();
            }
            if (o != null)
            {
                throw new DAOException("Error updating " + o.getClass().getName(), e);
            }
            throw new DAOException("Error updating Object of type null", e);
        }
    }

}
