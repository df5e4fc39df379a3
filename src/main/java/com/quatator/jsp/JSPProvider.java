package com.quatator.jsp;

import com.quatator.bootservice.IBootServiceIntf;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.webshared.IWebsharedConstants;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;

/** Supports webflow by providing a logical mechanism for determining 
 *  which known list of jsp's the page controller should load pertaining to a give work item.
 */
public abstract class JSPProvider implements IBootServiceIntf { 
	protected static Logger logger = LoggingManager.getLogger(JSPProvider.class.getPackage().getName()); /** The standard logger */ 
	protected static AppProperties props = AppProperties.getAppProperties(); /** Application properties instance */
	
	private String jspListId; /** Property for the jsp list */
	private FileResource propertyResource; /** Product default */
	/**
	 * This map is static and keyed by list id, so every instance sharing an id also shares one
	 * flag. Access is guarded by locking the map itself.
	 */
	private static Map<String, Boolean> initializationFlags = new HashMap<String, Boolean>(); /** Flags that indicate whether this client has run */
		
	/**
	 * @param jspListId The identifier that corresponds to the jsp list id into app properties
	 * @param propertyResource The default value that corresponds to this property
	 */
	public JSPProvider(String jspListId, FileResource propertyResource) { 
		this.jspListId = jspListId;
		this.propertyResource = propertyResource;
	}
	
	/** @return the jsp list as defined to the caller.  If the jsp list is empty or
	 *          the default list of jsp's and initialization has not run, this will throw a
	 *          IllegalStateException
	 */
	public String[] getJSPList() { 
		String[] jspList = privateGetJSPList();
		// A list counts as configured only when it has entries and its first token is not the
		// literal "default"; anything else is accepted only after initialization.
		if (jspList.length > 0 && jspList[0].equals("default") == false) { 
			return jspList;
		}
		//The list is empty or the default one; that is only acceptable once initialization has run.
		if (initializationHasRun() == false) { 
			String error = "CONFIGURATION ISSUE: Missing entry for '" + this.getClass().getName() + "' in boot_service_providers list property. Please recheck configuration.";
			logger.severe(error);
			throw new IllegalStateException(error);
		}
		return jspList;
	}
	
	/** @return the jsp list as defined into the application properties */
	private String[] privateGetJSPList() { 
		List<String> jspList = props.getPropertyAsTokens(jspListId);
		return ArrayHelper.copyToArray(jspList, String.class); 
	}
	
	/**
	 * @param jspPathName a jsp path name of the format (URIRoot/WEB-INF/jsp/$com/productName/XXXX_jsp.jsp
	 * @return the actual jsp name as derived from the JSP pathname, or URL.
	 */
	private static String getJSPFileName(String jspPathName) { 
		File jspFile = new File(jspPathName);
		return jspFile.getName();
	}
	
	/**
	 * @param jspList An array of jsps to add to the map returned by this method
	 * @return a map whose keys represent each jsp file name and whose values represent complete pathnames
	 */
	private static Map<String, String> buildJSPMapFromList(String[] jspList) { 
		Map<String, String> map = new HashMap<String, String>();
		for(int ix = 0; ix < jspList.length; ix++) { 
			String jspEntry = jspList[ix];
			// Entries are keyed by bare file name, so paths ending in the same name collapse into
			// one entry and the later one wins. For example, "a/x_jsp.jsp" then "b/x_jsp.jsp" give
			// x_jsp.jsp -> "b/x_jsp.jsp".
			map.put(getJSPFileName(jspEntry), jspEntry);
		}
		return map;
	}
	
	/**
	 * Transfers the contents of hte supplied map into AppProperties
	 * @param map The map whose values represent jsp pathnames to write to the server side property list
	 */
	private void transferMapToProperties(Map<String, String> map) { 
		for(Entry<String, String> entry : map.entrySet()) { 
			// Every value is written under the same list id. The order follows HashMap iteration,
			// not the order of the source list.
			props.setProperty(jspListId, entry.getValue(), true);
		}
	}
	
	/**
	 * Merges hte contents of primary and secondary parameters into AppProperties
	 * @param primary The primary map whose values will be used for the default values therein
	 * @param secondary The alternate data that represent default jsp pathnames and which will
	 *        be pruned for duplicates onto the primary parameter. 
	 */
	private void mergeJSPListToAppProperties(Map<String, String> primary, Map<String, String> secondary) { 
		//Keep in mind that as configured that the prune operation will cause removal of duplicate file names (jsp names) from the secondary jsp list
		props.setProperty(jspListId, "", false); //Clears the existing list before it is re-populated below.
		// Removing through the iterator is what allows pruning during the loop without a
		// ConcurrentModificationException. Product entries whose file name already appears among
		// the overrides are dropped, so override paths win.
		Iterator<Entry<String, String>> it = secondary.entrySet().iterator();
		while(it.hasNext()) { 
			Entry<String, String> entry = it.next();
			if (primary.containsKey(entry.getKey())) { 
				it.remove();
			}
		}
		// Overrides are written first, then whatever product defaults survived pruning.
		transferMapToProperties(primary);
		transferMapToProperties(secondary);
	}	
	

	@Override
	public void flagAsInitialized(boolean flag) { 
		synchronized(initializationFlags) { 
			initializationFlags.put(jspListId, Boolean.valueOf(flag));
		}
	}
	
	@Override
	public String getName() { 
		// This full class name is the entry the error in getJSPList expects in
		// boot_service_providers.
		return this.getClass().getName();
	}
	
	@Override
	public boolean init() { 
		try { 
			// Checked before opening so a missing default resource ends in the catch with a clear
			// message.
			if (propertyResource.isAvailable() == false) { 
				throw new APException("Unable to locate default jsp properties. Cannot resolve " + propertyResource.getResourceId() + ". Please recheck configuration.");
			}			
			// This is read before the product file is loaded; null means the list id has no value
			// yet.
			String jspList = props.getStringProperty(jspListId, false, null);
			InputStream inputStream = propertyResource.open();
			if (jspList == null) { 
				//First ever load for this property.
				AppProperties.loadApplicationPropertiesFile(inputStream, true, propertyResource.getResourceId());
			} else { 
				//We have preexisting values for this property.  It could be an override value from project or it could be
				//the output of an existing run here.
				String[] overrideJSPs = privateGetJSPList();
				// The value read after the load is taken as the product list, so the existing
				// value must be captured first.
				Map<String, String> overrideJSPMap = buildJSPMapFromList(overrideJSPs);
				AppProperties.loadApplicationPropertiesFile(inputStream, true, propertyResource.getResourceId());
				String[] productJSPs = privateGetJSPList();
				Map<String, String> productJSPMap = buildJSPMapFromList(productJSPs);
				mergeJSPListToAppProperties(overrideJSPMap, productJSPMap); 
			}
			logger.config(toString());
		} catch(Exception exception) { 
			// Any failure, including a missing resource, is logged and reported as false rather
			// than rethrown.
			ExceptionLogger.log(exception, this.getClass(), "<static_init>");
			return false;
		}
		return true;
	}
		
	@Override
	public String toString() { 
		String[] finalJSPList = privateGetJSPList();
		StringBuffer asString = new StringBuffer();
		asString.append("The realized configured JSP list for ");
		asString.append(propertyResource.getResourceId());
		asString.append(": ");
		asString.append(IWebsharedConstants.LINE_BREAK);
		for(int ix = 0; ix < finalJSPList.length; ix++) { 
			asString.append("\t");
			asString.append("JSP entry #");
			asString.append(ix);
			asString.append(" '");
			asString.append(finalJSPList[ix]);
			asString.append("'");
			asString.append(IWebsharedConstants.LINE_BREAK);
		}
		return asString.toString();
	}
		
	private boolean initializationHasRun() { 
		synchronized(initializationFlags) { 
			// A flag set to false still counts as run, because only the key's presence is checked.
			return initializationFlags.containsKey(jspListId);
		}
	}
}
