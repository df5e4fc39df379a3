package com.quatator.workitem.model;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.workitem.impl.WorkItemException;

/**
 * This interface is responsible for acquiring XML data collections from connections into an 
 * APDataCollection instance, normally connecting to the file system a URL or similar generic 
 * physical repository. IWorkItemCreator implementations use this interface to initially
 * load XML data and create work items.
 */
public interface IWorkItemXMLCreator {
	
	/**
	 * Loads the data collection through the given resource agent. Failures are reported as
	 * WorkItemException.
	 */
	public APDataCollection acquire(final DatabaseResourceAgent resourceAgent) throws WorkItemException;
}
