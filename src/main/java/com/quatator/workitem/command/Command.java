package com.quatator.workitem.command;

import com.quatator.workitem.model.WorkItemType;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The <code>Command</code> object is a wrapper for all objects and parameters
 * that are needed in order to invoke a command. The command is an instance
 * of the <code>Strategy</code> pattern.
 */
public class Command {

    /**
     * The HttpServletResponse
     */
    private static final String HTTP_SERVLET_RESPONSE = "HTTP_SERVLET_RESPONSE";

    /**
     * the action
     */
    private static final String ACTION = "ACTION";

    /**
     * container for command data.
     */
    private Map<String, Object> commandData = new HashMap<String, Object>();
    
    /**
     * Constructor.
     */
    public Command() {
    }

    /**
     * Constructor.
     *
     * @param request The http servlet request
     * @param response The http servlet response
     */
    public Command(HttpServletRequest request, HttpServletResponse response) {
        // The request key is a literal here and in getHttpServletRequest. The two must match
        // exactly, because the map is keyed by string.
        commandData.put("HTTP_SERVLET_REQUEST", request);
        commandData.put(HTTP_SERVLET_RESPONSE, response);
    }

    /**
     * Gets the action.
     *
     * @return the action
     */
    public String getAction() {
        // Every getter casts the stored value. A value of another type put under the same key
        // through setProperty makes the read throw ClassCastException.
        return (String) this.getProperty(ACTION);
    }

    /**
     * Sets the action.
     *
     * @param action the action
     */
    public void setAction(String action) {
        this.setProperty(ACTION, action);
    }

    /**
     * Gets the next page.
     *
     * @return the next page
     */
    public String getNextpage() {
        return (String) this.getProperty("NEXT");
    }

    /**
     * Sets the next page.
     *
     * @param nextpage the next page
     */
    public void setNextPage(String nextpage) {
        this.setProperty("NEXT", nextpage);
    }

    /**
     * Gets the HttpServletRequest
     * @return the HttpServletRequest
     */
    public HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest) this.getProperty("HTTP_SERVLET_REQUEST");
    }

    /**
     * Gets the HttpServletResponse
     * @return the HttpServletResponse
     */
    public HttpServletResponse getHttpServletResponse() {
        return (HttpServletResponse) this
                .getProperty(HTTP_SERVLET_RESPONSE);
    }

    /**
     * Sets the work item id.
     *
     * @param workItemId The work item id
     */
    public void setWorkItemId(Integer workItemId) {
        this.setProperty("WORKITEMID", workItemId);    
    }

    /**
     * Gets the work item id.
     *
     * @return The work item id
     */
    public Integer getWorkItemId() {
        // Returns null when no id was set, since casting null succeeds.
        return (Integer) this.getProperty("WORKITEMID");
    }

    /**
     * Sets the work item type.
     *
     * @param workItemType the work item type
     */
    public void setWorkItemType(WorkItemType workItemType) {
        this.setProperty("WORKITEMTYPE", workItemType);
    }

    /**
     * Gets the work item type.
     *
     * @return The work item type
     */
    public WorkItemType getWorkItemType() {
        return (WorkItemType) this.getProperty("WORKITEMTYPE");
    }

    /**
     * Gets the named property
     * @param name The property name
     * @return The object
     */
    public Object getProperty(String name) {
        return commandData.get(name);
    }

    /**
     * Sets the named property
     * @param name The property name
     * @param value The property value
     */
    public void setProperty(String name, Object value) {
       // Shares one HashMap with all the typed setters. A put under an existing name, such as
       // "ACTION" or "HTTP_SERVLET_REQUEST", replaces the earlier value. Null values are stored as
       // given.
       commandData.put(name, value);
    }
    
    /**
     * Gets the work-list type.
     *
     * @return the work-list type
     */
    public String getWorkListType() {
        // Keys are case-sensitive, so this mixed-case key must be spelled identically in both
        // accessors.
        return (String) this.getProperty("WorkListType");
    }
    
    /**
     * Sets the work-list type.
     *
     * @param workListType the work-list type
     */
    public void setWorkListType(String workListType) {
        this.setProperty("WorkListType", workListType);
    }

}
