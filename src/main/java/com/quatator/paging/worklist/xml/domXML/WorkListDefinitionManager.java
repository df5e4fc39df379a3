package com.quatator.paging.worklist.xml.domXML;

import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.worklist.WorkListDefinitionResourceProvider;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * The Class WorkListDefinitionManager.
 */
public class WorkListDefinitionManager {

    /**
     * Load definitions.
     *
     * @return the list
     * @throws APException the application exception
     */
    protected List<WorkList> loadDefinitions() throws APException {
    	// The aggregated definitions are fetched again on every call and fresh WorkList objects
    	// are built each time; nothing is cached here.
    	WorkList wl = null;
        List<WorkList> processedWorkLists = new ArrayList<>();

        Document workListDefinitions;

		try {
			WorkListDefinitionResourceProvider provider = 
                    (WorkListDefinitionResourceProvider) ResourceProvider.getResourceProvider(ResourceType.WORK_LIST_DEFINITION);
			workListDefinitions = provider.getAggregatedXMLResource();
		} catch (ResourceException ex) {
			throw new APException("Error loading WorkListDefintions from resource repository.", ex);
		}
        
        // Only direct workList children of the root are read, in document order.
        for (Element elem : workListDefinitions.getRootElement().getChildren("workList")) {
        	wl = WorkListDefinitionFactory.createWorkList(elem);
            processedWorkLists.add(wl);
        }
        return processedWorkLists;
    }

    /**
     * Gets the work list.  Get's the first worklist that matches the type and to which the security profile has permission.
     *
     * @param type the type
     * @param securityProfile the security profile
     * @return the work list
     * @throws APException the application exception
     */
    public WorkList getWorkList(final String type, final ISecurityProfile securityProfile) throws APException {
        List<WorkList> workLists = this.getWorkLists(type, securityProfile);
        if ( workLists.isEmpty()) {
            return null;
        }
        // The first match follows document order among permitted lists of the requested type.
        return workLists.get(0);
    }

    /**
     * Gets the work list.
     *
     * @param workListId the work list ID
     * @return the work list matching the passed ID
     * @throws APException the application exception
     */
    public WorkList getWorkList(final String workListId) throws APException {
        // search our list of worklists for a match
        for (WorkList worklist : this.loadDefinitions()) {
            // workListId must not be null; the comparison is exact and case-sensitive.
            if (workListId.equals(worklist.getId())) {
                return worklist;
            }
        }
        return null;
            }

    /**
     * Gets the work lists matching the specified type and to which the security profile has permission.
     *
     * @param type the type
     * @param securityProfile the security profile
     * @return the work lists
     * @throws APException the application exception
     */
    public List<WorkList> getWorkLists(final String type, final ISecurityProfile securityProfile) throws APException {
        List<WorkList> workLists = new ArrayList<>();
        for (WorkList worklist : this.loadDefinitions()) {
            // type must not be null; the comparison is case-sensitive, and the permission is read
            // only after the type matches.
            if (type.equals(worklist.getType())) {
                // The permission name comes from the list's permission child, which each list of
                // this type must therefore have.
                if (securityProfile.getRoles().checkPermission(securityProfile.getSubject().getPrincipal(), worklist.getPermission())) {
                    workLists.add(worklist);
                }
            }
        }
        return workLists;
    }

    /**
     * Returns worklists that match the specified type, irrespective of permissions settings.
     * 
     * @param type the type
     * @return the work lists matching the type
     * @throws APException the application exception
     */
    public List<WorkList> getWorkLists(final String type) throws APException {
        List<WorkList> workLists = new ArrayList<>();
        for (WorkList worklist : this.loadDefinitions()) {
            // Unlike the overload above, no permission child is needed here.
            if (type.equals(worklist.getType())) {
                workLists.add(worklist);
            }
        }
        return workLists;
    }

    /**
     * Returns all known worklists.
     * 
     * @return all known Worklists
     * @throws APException the application exception
     */
    public List<WorkList> getWorkLists() throws APException {
        // Each call reloads and rebuilds the lists, so the result is a new list the caller may
        // change.
        return this.loadDefinitions();
    }
}
