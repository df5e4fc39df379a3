package com.quatator.preconditions;

/**
 * An enumeration that provides the controlled list of possible
 * Preconditions/data synchronization modes.
 *
 */
public enum SynchronizationMode {
    /**
     * Simply copies the data from one side to the other.
     */
    DIRECT,

    /**
     * Syncrhonization is achieved, based on the need, through the use of a
     * {@code ValueAdaptor}.
     */
    DYNAMIC,

    /**
     * The data is cloned from the write (source) side to the read (target side).
     */
    CLONE,

    /**
     * The data is "shredded" first then migrated (copied) from the write (source) side to the read (target) side.
     */
    SHRED,

    /**
     * Indicates that this setting is to fall back on the default synchronization mode for preconditions.
     */
    USE_DEFAULT
}
