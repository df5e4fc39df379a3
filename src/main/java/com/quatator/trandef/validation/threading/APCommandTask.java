/*
 * Adds the prevalidation command to a task; the worker factory takes the command from the first
 * task only and merges the ranges of all tasks.
 */
package com.quatator.trandef.validation.threading;

import com.quatator.domXML.APDataCollection;
import com.quatator.servlets.base.APCommand;

public class APCommandTask extends BasicTask {

    private final APCommand command;
    
    public APCommandTask(APDataCollection dataCollection, Range range, APCommand apCommand) {
        super(dataCollection, range);
        this.command = apCommand;
    }

    public APCommand getCommand() {
        return command;
    }

}
