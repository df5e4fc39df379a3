package com.quatator.webshared;

import com.quatator.database.locking.RecordLockManager;
import com.quatator.id.Id;
import com.quatator.locale.LocaleFactory;
import com.quatator.locale.LocaleStore;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.security.csrf.CSRFHelper;
import com.quatator.security.csrf.ICSRFGuard;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.threading.ThreadLocalStorage;
import com.quatator.utils.AppProperties;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * APSession is a wrapper around an httpSession.
 *                
 */
public final class APSession {

	private static final Logger LOGGER = LoggingManager.getLogger(APSession.class.getPackage().getName());

	/**
	 * Read once at class load. Later changes to the property are not seen.
	 */
	private static final boolean PRINT_SESSION_ATTRIBUTES_TO_SYSTEM_OUT = AppProperties.getAppProperties().getBooleanProperty("print_session_attributes_to_system_out");

    private static final String LOCALE_SESSION_ID = "LOCALE_SESSION_ID";
	
	/**
	 * Read once at class load. Attributes with these names survive removeAllAttributes.
	 */
	private static final List<String> INTEGRATION_EXTERNAL_SESSION_VARIABLES = 
		AppProperties.getAppProperties().getPropertyAsTokens("integration.external_session_variables", null, false);
	
	
	private final HttpSession httpSession;
	
	/**
	 * A null locale falls back to the JVM default. setLocale writes both the session attribute and
	 * the thread-local store, so wrapping a session also sets the current thread's locale.
	 */
	private APSession(HttpSession session, Locale locale) {
		httpSession = session;
		if (locale == null) {
			locale = Locale.getDefault();
		}
		setLocale(locale);
	}
	
	private APSession(HttpSession session) {
		// Reuses the locale already stored in the session. If none is stored, the JVM default is
		// used.
		this(session, (Locale)session.getAttribute(LOCALE_SESSION_ID));
	}
	
	/**
	 * @param servletRequest
	 * @return the existing session
	 * @throws InvalidSessionException if the session has expired, or is not found
	 */
	public static APSession getExistingSession(HttpServletRequest servletRequest) throws InvalidSessionException {
		// This overload throws instead of returning null, so apSession is never null here.
		APSession apSession = APSession.getExistingSession(servletRequest, true);
		/**
		 * Sanity check.  Since we use the session pattern extensively, we check here to make sure someone
		 * didn't call these APIs wrong.
		 */
		String userid = (String)apSession.getAttribute("USERID");
		// A session without USERID counts as not logged in. It is invalidated and rejected with
		// the localized session-expired text.
		if (userid == null) {
			apSession.invalidate();
			LOGGER.severe("USERID was NULL");
			throw new InvalidSessionException(APSession.getSessionExpiredMessageText(servletRequest));
		}		
		return apSession;
	}
	
	/**
	 * @param servletRequest
	 * @param throwExceptionIfSessionInvalid If true, throws InvalidSessionException if this connection has expired
	 * @return the existing session, or null if there is none and no exception is to be thrown
	 */
	public static APSession getExistingSession(HttpServletRequest servletRequest,  boolean throwExceptionIfSessionInvalid) 
	throws InvalidSessionException
	{
		// getSession(false) never creates a session.
		HttpSession httpSession = servletRequest.getSession(false);
		if (httpSession == null) {
			if (throwExceptionIfSessionInvalid) {
				LOGGER.severe("getSession(false) returned null httpSession");
				throw new InvalidSessionException(APSession.getSessionExpiredMessageText(servletRequest));
			} else {
				return null;
			}
		}

		return new APSession(httpSession);
	}
	
	/**
	 * Get the current session, if there is one.
	 * @param servletRequest
	 * @return the current session or null
	 */
	public static APSession retrieveExistingSession(HttpServletRequest servletRequest) {
		// Unlike getExistingSession, this does no USERID check and never throws.
		HttpSession httpSession = servletRequest.getSession(false);
		if (httpSession != null) {
			return new APSession(httpSession);
		} else {
			return null;
		}
	}
	
	/**
	 * Calls createNewSession(servletRequest, acquireLocale(servletRequest))
	 * @param servletRequest 
	 * @throws InvalidSessionException if the session could not be created
	 */
	public static APSession createNewSession(HttpServletRequest servletRequest) throws InvalidSessionException {
		Locale locale = LocaleFactory.get().acquireLocale(servletRequest);
		
		return createNewSession(servletRequest, locale);
	}
	
	/**
	 * @param servletRequest 
	 * @param locale Can't be null.  Use Locale.getDefault() if nothing else can be coaxed.
	 * @throws InvalidSessionException if the session could not be created
	 */
	public static APSession createNewSession(HttpServletRequest servletRequest, Locale locale) throws InvalidSessionException {
		if (locale == null) {
			throw new IllegalArgumentException("Locale argument cannot be null");
		}
		//
		// Invalidate any existing session
		//
		HttpSession httpSession = servletRequest.getSession(false);
		// Invalidating first means no attribute carries over into the new session.
		// getSession(true) then issues a fresh session id.
		if (httpSession != null) {
			httpSession.invalidate();
		}
		//
		// Create a new session
		//
		httpSession = servletRequest.getSession(true);	// true means create if not there
		
		// Guards against a container returning null even when asked to create.
		if (httpSession == null) {
			LOGGER.severe("getSession(true) returned null httpSession");
			throw new InvalidSessionException(APSession.getSessionCreateErrorMessageText(servletRequest));
		}
		
		return new APSession(httpSession, locale);
	}
	
	/**
	 * @see javax.servlet.http.HttpSession#setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute(String name, Object attribute) {
		httpSession.setAttribute(name, attribute);
	}
	
	/**
	 * @see javax.servlet.http.HttpSession#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String name) {
		return httpSession.getAttribute(name);
	}
	
	/**
	 * @see javax.servlet.http.HttpSession#removeAttribute(java.lang.String)
	 */
	public void removeAttribute(String name) {
		httpSession.removeAttribute(name);
	}
	
	/**
	 * Remove all of the attributes from this session, except
	 * those attributes that are HttpSessionBindingListener objects
	 * and the configured integration external session variables.
	 * 
	 * @see javax.servlet.http.HttpSession#removeAttribute(java.lang.String)
	 */
	public void removeAllAttributes() {
		Enumeration<?> e = httpSession.getAttributeNames();
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			Object value = httpSession.getAttribute(name);
			// Binding listeners are kept, because removing them would fire their valueUnbound
			// callbacks.
			if (!(value instanceof HttpSessionBindingListener) &&
				!INTEGRATION_EXTERNAL_SESSION_VARIABLES.contains(name)) {
				httpSession.removeAttribute(name);
			}
		}
	}
	
	/**
	 *  Log the current session attributes to the log at the Level.Fine level
	 */
	public void logSessionAttributes() {
		logSessionAttributes(Level.FINE);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return getLoggableState(", ");
	}

	/**
	 * The delimiter follows the session id and sits between attributes, with none after the last
	 * one.
	 */
	private String getLoggableState(String delimiter) {
		StringBuilder stateAsString = new StringBuilder();
		stateAsString.append("Session id: ");
		stateAsString.append(this.getSessionId());
		stateAsString.append(delimiter);
		
		Enumeration<?> e = httpSession.getAttributeNames();
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			Object value = httpSession.getAttribute(name);
			stateAsString.append("name: ");
			stateAsString.append(name);
			stateAsString.append(", value : ");
			stateAsString.append(value);
			if(e.hasMoreElements()) {
				stateAsString.append(delimiter);
			}
		}
		
		return stateAsString.toString();
	}
	
	/*
     * Dump the state of the session record (key, value as string) to the log at the specified level.
     */
    private void logSessionAttributes(Level level) {
    	// Avoid building the state string when it would not be logged.
    	if (!LOGGER.isLoggable(level)) {
    		return;
    	} 
        LOGGER.log(level, getLoggableState(", "));
    }
    
    /*
     * Dump the state of the session record to the log at the INFO level, if there is a configuration property
     * to enable it.
     */
    public void printSessionAttributes() {
    	
    	// Despite the property name, output goes to the logger at INFO, not to System.out.
    	if (!PRINT_SESSION_ATTRIBUTES_TO_SYSTEM_OUT) {
    		return;
    	} 
        logSessionAttributes(Level.INFO);
    }
    
	/**
	 * @see javax.servlet.http.HttpSession#getId()
	 */
	public String getSessionId() {
		return httpSession.getId();
	}
	
	/**
	 * @see javax.servlet.http.HttpSession#getAttributeNames()
	 */
	public Enumeration<?> getAttributeNames() {
		return httpSession.getAttributeNames();
	}
	
	/**
	 * @see javax.servlet.http.HttpSession#invalidate()
	 */
	public void invalidate() {
		httpSession.invalidate();
	}
	
	/**
	 * If you must have access to the raw http session, you can get it here.
	 * @return the instantiating session that this header information encapsulates 
	 */
	public HttpSession get() {
		return httpSession;
	}
	
	/**
	 * Removes all session values, then restores the security profile, custom fields, locale,
	 * filters and CSRF token.
	 */
	public void cleanupSessionValues() {
		cleanupSessionValues(true);
	}
	
	/**
	 * Values are captured first because removeAllAttributes wipes them. When
	 * restoreSecurityProfile is false, nothing is restored and thread-local storage is cleared.
	 */
	public void cleanupSessionValues(boolean restoreSecurityProfile) {
		// Get objects that are to be preserved.
		ISecurityProfile securityProfile = getSecurityProfile();
		ICSRFGuard csrfGuard = CSRFHelper.getCSRFGuard(httpSession);
		Locale locale = getLocale();
		Object customFields = getAttribute("CUSTOMFIELDS");
		Map<String, String> filterXMLs = getAllFilterXMLs();
		
		// Clean up things that need cleanup an should not be causing output.
		PreConditionsStore.clearPreConditions();
		// Locks are released for the owner id built from this session id.
		clearRecordLocksByThisOwner();
		removeAllAttributes();
		
		// Restore values
		// Don't restore security profile if it was null
		if(securityProfile != null && restoreSecurityProfile) {
			setSecurityProfile(securityProfile);
			if(customFields != null) {
				setAttribute("CUSTOMFIELDS", customFields);
			}
			this.setLocale(locale);
			for (Map.Entry<String, String> entry : filterXMLs.entrySet()) {
				// Use httpSession directly to not override default filters
				httpSession.setAttribute(entry.getKey(), entry.getValue());
			}
			
			// See if we can re-install the token
			if(csrfGuard != null) {
				// A failure to reinstall the token is logged, and cleanup still completes.
				try {
					csrfGuard.install(httpSession);
				} catch (com.quatator.security.exception.SecurityException exception) {
					ExceptionLogger.log(exception, getClass(), "cleanupSessionValues");
				}
			}
		}
		
		if (!restoreSecurityProfile) {
			ThreadLocalStorage.clearAll();
		}
	}
	
	/**
	 * Set the security profile into this session.
	 * @param securityProfile The security profile
	 */
	public void setSecurityProfile(ISecurityProfile securityProfile) {
	    ISecurityProfileManager securityProfileManager = SecurityProfileManager.get();
	    securityProfileManager.persist(securityProfile, httpSession);
		
	}
	
	/**
	 * Return the security profile held by this session
	 * @return the security profile acquired from the session
	 */
	public ISecurityProfile getSecurityProfile() {
		ISecurityProfileManager securityProfileManager = SecurityProfileManager.get();
		return securityProfileManager.acquire(httpSession);
	}
	
	/**
	 * Return the Id that is the owner of any locks for the httpSession
	 * @return The sessionID converted to an Id object
	 */
	public Id getRecordLockOwnerId() {
		// The lock owner is the session id. A session created by createNewSession therefore owns
		// none of the old session's locks.
		return new Id(this.getSessionId());
	}
	
	/**
	 * Clear all locks belonging to this owner
	 */
	private void clearRecordLocksByThisOwner() {
		try {
			RecordLockManager recordLockManager = new RecordLockManager();
			recordLockManager.releaseLocks(this.getRecordLockOwnerId());
		} catch (APException apException) {
			ExceptionLogger.log(apException, APSession.class, "clearLocksByThisOwner");
		}
	}

	/**
	 * Gets the expired session exception message text
	 * @param servletRequest The servlet request
	 * @return The localized message
	 */
	public static String getSessionExpiredMessageText(HttpServletRequest servletRequest) {
		return ResourceBundleManager.get().getExceptionText("message.Security.SessionExpired", LocaleFactory.get().acquireLocale(servletRequest));		
	}
	
	/**
	 * Gets the create failed session exception message text
	 * @param servletRequest The servlet request
	 * @return The localized message
	 */
	public static String getSessionCreateErrorMessageText(HttpServletRequest servletRequest) {
		return ResourceBundleManager.get().getExceptionText("message.Security.SessionCreationError", LocaleFactory.get().acquireLocale(servletRequest));		
	}
	
	/**
	 * This method will help the client set locale into session.
	 * @param locale
	 */
	public void setLocale(Locale locale) {
	    if (locale != null) {
	        httpSession.setAttribute(LOCALE_SESSION_ID, locale);
	        // Persist Locale in TLS storage
	        Locale existingTLSLocale = LocaleStore.getLocale();  
	        // The thread-local store is written only when it holds a different locale, or none.
	        if (existingTLSLocale == null || !locale.equals(existingTLSLocale)) {
	            LocaleStore.setLocale(locale);
	        }
	    }
	}
	
	/**
	 * This method will help the client clear locale from session.
	 */
	public void clearLocale() {
	    // Only the session attribute is removed. The thread-local locale stays, and getLocale then
	    // returns the JVM default.
	    httpSession.removeAttribute(LOCALE_SESSION_ID);
	}
	
	/**
	 * This method will help the client get locale from the session;
	 * @return the session locale, or the default locale if none is set
	 */
	public Locale getLocale() {
	    Locale locale = (Locale)httpSession.getAttribute(LOCALE_SESSION_ID);
	    
	    if (locale == null) {
	        locale = Locale.getDefault();
	    }
	    
	    return locale;
	}
	
	/**
	 * Looks up the filter from the session and returns the XML.
	 * If there is no filter in the session returns null.
	 */
	public String getFilterXML(String workListId) {
		// The key is "FILTER_XML" followed by the work list id. A null id gives "FILTER_XMLnull".
		return (String) httpSession.getAttribute("FILTER_XML" + workListId);
	}

	/**
	 * Sets the filter to be used in subsequent requests. Overrides any filter previously set.
	 * 
	 * @param workListId -
	 *            ID of the worklist
	 * @param filterXML -
	 *            XML for filter. If null nothing is done
	 */
	public void setFilterXML(String workListId, String filterXML) {
		// A null filter leaves any earlier filter in place, so this method cannot clear one.
		if (filterXML != null) {
			httpSession.setAttribute("FILTER_XML" + workListId, filterXML);
		}
	}
	
	private Map<String, String> getAllFilterXMLs() {
		Map<String,String> filterXMLs = new HashMap<>();
		Enumeration<?> e = httpSession.getAttributeNames();
		while (e.hasMoreElements()) {
			String name = (String)e.nextElement();
			// The prefix match collects the filters of every work list so cleanup can restore
			// them.
			if(name.startsWith("FILTER_XML")) {
				String value = (String) httpSession.getAttribute(name);
				filterXMLs.put(name, value);
			}
		}
		return filterXMLs;
	}
	
}
