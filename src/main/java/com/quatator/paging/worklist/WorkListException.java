package com.quatator.paging.worklist;

import com.quatator.shared.APException;

/**
 * 
 * General exception class for work list processing.
 */
public class WorkListException extends APException {

    /**
     * Explicit definition of a serialVersionUID to ensure consistent behavior
     */
    private static final long serialVersionUID = 4484287651164422011L;

    /**
     * Leaves both message and cause unset.
     */
    public WorkListException() {
        //Do nothing.
    }

    public WorkListException(String message) {
        super(message);
    }

    public WorkListException(Throwable cause) {
        super(cause);
    }

    public WorkListException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new work item exception.
     * 
     * @param cause an exception causing this work item exception.
     * @return a new creation exception.
     */
    public static WorkListException createWorkItemException(Exception cause) {
        // An existing WorkListException is returned as is rather than wrapped a second time. Any
        // other cause, including null, is wrapped.
        if (cause instanceof WorkListException) {
            return (WorkListException) cause;
        }
        return new WorkListException(cause);
    }
}
