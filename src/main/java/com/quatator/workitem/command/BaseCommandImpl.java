package com.quatator.workitem.command;

import com.quatator.workitem.model.WorkItemType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is a base class from which all our system Command implementors
 * should inherit. The class is responsible for initializing Command members.
 */
public abstract class BaseCommandImpl implements ICommandHandler {

    /**
     * The <code>HTTPServletRequest</code> object.
     */
    protected HttpServletRequest request;

    /**
     * The <code>HTTPServletResponse</code> object.
     */
    protected HttpServletResponse response;

    /**
     * The work item id.
     */
    protected Integer wiId;

    /**
     * The work item type
     */
    protected WorkItemType workItemType;

    /**
     * Initializes the internal fields based on the data from the command.
     * 
     * @param cmd
     *            the incoming command
     */
    protected void initialize(Command cmd) {
        // Copies every field from the command at once. Subclasses must call this before using
        // request, response, wiId or workItemType, which stay null until then. Any property the
        // command never set also arrives as null.
        this.request = cmd.getHttpServletRequest();
        this.response = cmd.getHttpServletResponse();
        this.wiId = cmd.getWorkItemId();
        this.workItemType = cmd.getWorkItemType();
    }

    /**
     * Gets the request.
     *
     * @return the request
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Gets the response.
     *
     * @return the response
     */
    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * Gets the work item id.
     *
     * @return the work item id
     */
    public Integer getWorkItemId() {
        return wiId;
    }

    /**
     * Gets the work item type.
     *
     * @return the work item type
     */
    public WorkItemType getWorkItemType() {
        return workItemType;
    }
}
