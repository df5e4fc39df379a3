package com.quatator.domXML.web;

import com.quatator.database.locking.RecordLockManager;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.webshared.APSession;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * The APSessionBindingListener monitors events for the
 * current session of the logged in user and releases the record locks
 * of the owner using RecordLockManager.
 */
public final class APSessionBindingListener
			implements Serializable, HttpSessionBindingListener
{
	private static final long serialVersionUID = -4325571057541141476L;	
	private static final String CLASS_NAME = APSessionBindingListener.class.getName();
	private static final Logger LOGGER = LoggingManager.getLogger(APSessionBindingListener.class.getPackage().getName());
	
	private Id owner;

	/**
	 * Construct an APSessionBindingListener instance
	 * @param owner Id
	 */
	private APSessionBindingListener( Id owner )
	{
		this.owner = owner;
	}
	
	/**
	 * Install a bindind listener on the given session, if one does not already exist, 
	 * using the given id as the owner id
	 * 
	 * @param session The user session to add the binding listener to
	 * @param owner The record lock owner id
	 */
	public static void install( APSession session, Id owner )
	{
		// There is one listener per session, keyed by this class name. A later install with
		// another owner is ignored, so the first owner's locks are the ones released.
		if( session.getAttribute( CLASS_NAME ) != null )
		{
			return;
		}

		APSessionBindingListener listener = new APSessionBindingListener( owner );
		// When this attribute is unbound from the session, such as on invalidation or timeout,
		// valueUnbound releases the owner's locks.
		session.setAttribute( CLASS_NAME, listener );
	}
				
	/**
	 * handle the session binding event.
	 * this handler does nothing
	 * 
	 * @param event HttpSessionBindingEvent
	 */
	public void valueBound( HttpSessionBindingEvent event )
	{
	}
	
	/**
	 * handle the session un binding event ie. session timeout or close
	 * 
	 * @param event HttpSessionBindingEvent
	 */
	public void valueUnbound( HttpSessionBindingEvent event )
	{
		try
		{
			RecordLockManager recordLockManager = new RecordLockManager();
			// A failure is only logged at WARNING, so session teardown is not interrupted, but the
			// locks then stay held.
			recordLockManager.releaseLocks( owner );
			
			LOGGER.finer( "All record locks released for owner:" + owner );

		}
		catch( Exception exception )
		{
			LOGGER.log( Level.WARNING, "Failed to release lock for owner id: " + owner, exception);
		}
	}
}
