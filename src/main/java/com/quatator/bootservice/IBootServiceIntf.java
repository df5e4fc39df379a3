package com.quatator.bootservice;

/**
 * BootServiceDriver calls init() once per configured provider and then always calls
 * flagAsInitialized(true).
 */
public interface IBootServiceIntf {

    /**
     * Always call init first!
     *
     * If successful, return true otherwise false.
     *
     * Flag the object as having been initialized by calling flagAsInitialized()
     *
     * @return true or false depending on success of the initialization step.
     */
    public abstract boolean init();

    /**
     * Returns the qualified name of the class.
     *
     * @return name of class as a String.
     */
    public abstract String getName();

    /**
     * Called at the initialization step, this call is used to let the object know that the object can be counted on to
     * fully initialized.
     *
     * @param flag flag whether of not the object has been initialized.
     */
    public abstract void flagAsInitialized(boolean flag);
}
