package com.quatator.workitem.command;

import com.quatator.shared.APException;

/**
 * Command implementor that prepares the work item assignment page.
 */
public class CommandAssignImpl
    extends BaseCommandImpl {

    
   
    /* (non-Javadoc)
     * @see com.quatator.workitem.command.ICommandHandler#execute(Command)
     */
    @Override
    public Command execute(Command command )
        throws APException {
        
        initialize(command);
        
        command.setNextPage("/worklist/workitem-assign.jsp");
        getAssignee();
        
        return command;
    }
	
    /**
     * Gets the assignment information.
     * @throws APException if something goes wrong
     */
    protected void getAssignee()
        throws APException {
        

        // Exposes the id to the assign page under "WORKITEMID". It is null if the command carried
        // no work item id.
        request.setAttribute("WORKITEMID", this.wiId);
    }

}

// End of file
