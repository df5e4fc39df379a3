package com.quatator.preconditions;

import com.quatator.version.VersionNumber;

/**
 * Simple data object that describes the parameters required to create a PreConditions object instance.
 */
public final class PreConditionsCreateParams {
    /**
     * All fields are final, set once by the constructor and not null-checked.
     */
    private final String transactionId;
    private final Class<? extends PreConditions> preconditionsClass;
    private final String schemaName;
    private final VersionNumber version;
    private final SynchronizationMode synchronizationMode;
    private final boolean isTransient;

    /**
     * Creates an instance of {@code PreConditionsCreateParams}.
     *
     * @param transactionId        the transaction id for which preconditions need to be created
     * @param version              the version of the schema
     * @param schemaName           the schema name
     * @param preConditionsClass   the preconditions class
     * @param synchronizationMode  the synchronization mode for the associated preconditions instance
     * @param isTransient          true if the preconditions is transient, false otherwise.
     */
    public PreConditionsCreateParams(String transactionId, VersionNumber version,
            String schemaName, Class<? extends PreConditions> preConditionsClass,
            SynchronizationMode synchronizationMode, boolean isTransient) {
        // Parameter order differs from field order: version comes second and the class fourth, so
        // positional callers must follow the signature.
        super();
        this.transactionId = transactionId;
        this.version = version;
        this.schemaName = schemaName;
        this.preconditionsClass = preConditionsClass;
        this.synchronizationMode = synchronizationMode;
        this.isTransient = isTransient;
    }

    /**
     * Returns the preconditions transaction id.
     *
     * @return the transactionId
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Returns the preconditions class type.
     *
     * @return the preconditionsClass
     */
    public Class<? extends PreConditions> getPreconditionsClass() {
        return preconditionsClass;
    }

    /**
     * Returns the schema name.
     *
     * @return the schemaName
     */
    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Returns the version of the preconditions.
     *
     * @return the version
     */
    public VersionNumber getVersion() {
        return version;
    }

    /**
     * Returns the synchronization mode for the preconditions.
     *
     * @return the synchronizationMode
     */
    public SynchronizationMode getSynchronizationMode() {
        return synchronizationMode;
    }

    /**
     * Returns a value indicating whether the preconditions is transient or not.
     *
     * @return true if transient, false otherwise.
     */
    public boolean isTransient() {
        // When true, PreConditionsStore.acquire creates a fresh instance instead of reading one
        // from the database.
        return isTransient;
    }

    @Override
    public String toString() {
        return "PreConditionsCreateParams [transactionId=" + transactionId + ", preconditionsClass=" +
              preconditionsClass + ", schemaName=" + schemaName + ", version=" + version + ", synchronizationMode=" +
              synchronizationMode + ", isTransient=" + isTransient + "]";
    }

}
