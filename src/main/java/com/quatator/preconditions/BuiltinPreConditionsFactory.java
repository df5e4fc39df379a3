package com.quatator.preconditions;

import com.quatator.annotation.AnnotationInfo;
import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.domXML.APDataCollection;
import com.quatator.logging.LoggingManager;
import com.quatator.product.VersionKey;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionAnnotationInfo;
import com.quatator.utils.AppProperties;
import com.quatator.version.VersionNumber;
import com.quatator.webshared.APSession;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Instances of this class locate implementations of the {@link PreConditions}
 * class via annotations placed on classes that implement PreConditions and via
 * the application properties.
 * <p>
 * This class also identifies whether a registered precondition class is
 * transient or not.
 */
public class BuiltinPreConditionsFactory implements IPreConditionsFactory {
    private static final Logger LOGGER =
            LoggingManager.getLogger(BuiltinPreConditionsFactory.class.getPackage().getName());

    private static final String PRECONDITIONS_FACTORY_LIST_PROP_NAME = "preconditions_factory_list";

    /**
     * Internal class used to create instances of PreConditions.
     */
    private final static class PreConditionsInstanceCreator {
        private final PreConditionsCreateParams createParams;

        /**
         * The two constructor signatures a PreConditions subclass must expose publicly: one taking
         * the schema name, one taking a data collection.
         */
        private final static Class<?>[] DATACOLLECTION_NAME_ARGS_CLASS = new Class[] { String.class };
        private final static Class<?>[] DATACOLLECTION_INSTANCE_ARGS_CLASS = new Class[] { APDataCollection.class };

        private PreConditionsInstanceCreator(String transactionId, VersionNumber version,
                String preConditionsDataCollectionName, String preconditionsClassName) {
            try {
                final Class<? extends PreConditions> preconditionsClass =
                        (Class<? extends PreConditions>) Class.forName(preconditionsClassName);
                // Property-declared classes ignore their annotations: the mode is always SHRED,
                // the instance is never transient, and the schema comes from the property entry.
                this.createParams = new PreConditionsCreateParams(transactionId, version,
                        preConditionsDataCollectionName, preconditionsClass, SynchronizationMode.SHRED, false);

            } catch (ClassNotFoundException ex) {
                final String err = "Unable load precondition class: " + preconditionsClassName;
                LOGGER.severe(err);
                throw new IllegalArgumentException(err, ex);
            }
        }

        private PreConditionsInstanceCreator(String transactionId, String preconditionsClassName,
                VersionNumber version) {
            try {
                final Class<? extends PreConditions> preconditionsClass =
                        (Class<? extends PreConditions>) Class.forName(preconditionsClassName);
                final SynchronizationInfo synchronizationInfo =
                        preconditionsClass.getAnnotation(SynchronizationInfo.class);
                SynchronizationMode synchronizationMode = SynchronizationMode.USE_DEFAULT;
                if (synchronizationInfo != null) {
                    synchronizationMode = synchronizationInfo.mode();
                }

                final SchemaSupported schemaSupported = preconditionsClass.getAnnotation(SchemaSupported.class);

                String preConditionsDataCollectionName;
                // Computed from id and version so it can be compared with the SchemaSupported
                // value.
                final String transactionTarget = Transaction.getNormalizedTarget(transactionId, version);

                if (schemaSupported != null) {
                    preConditionsDataCollectionName = schemaSupported.value();
                    // USE_DEFAULT is resolved from the schema. If the declared schema equals the
                    // transaction's normalized target, the mode is DIRECT, otherwise DYNAMIC. An
                    // explicit mode from SynchronizationInfo is kept as is.
                    if (synchronizationMode.equals(SynchronizationMode.USE_DEFAULT)) {
                        if (preConditionsDataCollectionName.equals(transactionTarget)) {
                            synchronizationMode = SynchronizationMode.DIRECT;
                        } else {
                            synchronizationMode = SynchronizationMode.DYNAMIC;
                        }
                    }
                } else {// No @SchemaSupported annotation found:
                    // Without SchemaSupported the transaction's own normalized target is used as
                    // the schema, so the default mode is DIRECT.
                    preConditionsDataCollectionName = transactionTarget;
                    if (synchronizationMode.equals(SynchronizationMode.USE_DEFAULT)) {
                        synchronizationMode = SynchronizationMode.DIRECT;
                    }
                }

                final boolean isTransient;
                // DIRECT mode always yields a transient instance. The annotation's isTransient
                // flag only matters for other modes, and without an annotation a non-DIRECT
                // instance is not transient.
                if (synchronizationMode.equals(SynchronizationMode.DIRECT)) {
                    isTransient = true;
                } else if (synchronizationInfo != null) {
                    isTransient = synchronizationInfo.isTransient();
                } else {
                    isTransient = false;
                }

                this.createParams = new PreConditionsCreateParams(transactionId, version,
                        preConditionsDataCollectionName, preconditionsClass, synchronizationMode, isTransient);

            } catch (ClassNotFoundException ex) {
                final String err = "Unable load precondition class: " + preconditionsClassName;
                LOGGER.severe(err);
                throw new IllegalArgumentException(err, ex);
            }
        }

        private PreConditions create(final Class<?>[] argsClass, final Object ctorArg) {
            try {

                final Object[] ctorArgs = new Object[] { ctorArg };

                // getConstructor only finds a public constructor whose single parameter type
                // matches exactly. Every reflection failure surfaces as IllegalArgumentException,
                // with a constructor's own exception wrapped in InvocationTargetException.
                final Constructor<PreConditions> preconditionsConstructor =
                        (Constructor<PreConditions>) this.createParams.getPreconditionsClass().getConstructor(argsClass);

                final PreConditions pc =
                        preconditionsConstructor.newInstance(ctorArgs);

                // These settings are applied after construction, so they override any values the
                // constructor set.
                pc.setTransactionId(this.createParams.getTransactionId());
                pc.setVersion(this.createParams.getVersion());
                pc.setSynchronizationMode(this.createParams.getSynchronizationMode());
                pc.setTransient(this.createParams.isTransient());
                pc.setDefaultInvokeUpdateForPage(true);
                pc.setDataCollectionName(this.createParams.getSchemaName());
                pc.setDefaultFieldIsIndexBased(true);
                pc.setEngageViews(true);

                return pc;

            } catch (NoSuchMethodException | SecurityException | InstantiationException
                    | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                throw new IllegalArgumentException(ex);
            }
        }

        private PreConditions create() {
            // Uses the String constructor, passing the schema name.
            return this.create(DATACOLLECTION_NAME_ARGS_CLASS, this.createParams.getSchemaName());
        }

        private PreConditions create(final APDataCollection preConditionsData) {
            // Uses the APDataCollection constructor, passing the supplied collection.
            return this.create(DATACOLLECTION_INSTANCE_ARGS_CLASS, preConditionsData);
        }

        /**
         * Returns composite key expressed {@link VersionKey} instance for <i>this</i>
         * application instance of {@link PreConditions}.
         *
         * @return a key composed of transactionId and version number value data
         */
        private VersionKey getVersionKey() {
            return new VersionKey(this.createParams.getTransactionId(), this.createParams.getVersion());
        }

        @Override
        public String toString() {
            return "PreConditionsInstanceCreator [createParams=" + this.createParams + "]";
        }
    }

    /** Registered instance creators, keyed by transaction id and version. */
    private Map<VersionKey, PreConditionsInstanceCreator> instanceCreators;

    /**
     * Guards both the map reference replaced by refresh and the map contents, which lookups may
     * extend.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * Uses a safety policy when adding new precondition instances to supplied map
     * for pre-existing container entries.
     * <p>
     * This method will attempt to maximize the precondition creation in cases
     * where the incoming class is assignable from the existing class or vice
     * versa. In cases where both the incoming and existing precodition cannot be used
     * in place of one another this method throws an exception.
     *
     * @param map                this maps target container to add the instance
     *                           creator
     * @param pcInstanceCreator  is the instance creator to add
     * @throws IllegalArgumentException when both the incoming and existing preconditions are not assignable
     */
    private static void safeAddInstanceCreatorToMap(
            Map<VersionKey, PreConditionsInstanceCreator> map,
            PreConditionsInstanceCreator pcInstanceCreator) {
        final VersionKey versionKey = pcInstanceCreator.getVersionKey();
        final PreConditionsInstanceCreator existingInstanceCreator =
                map.get(versionKey);

        if (existingInstanceCreator != null) {
            final Class<? extends PreConditions> existingPreConditionsClass =
                    existingInstanceCreator.createParams.getPreconditionsClass();
            final Class<? extends PreConditions> incomingPreConditionsClass =
                    pcInstanceCreator.createParams.getPreconditionsClass();

            // Incoming wins when it is the same class as, or a subclass of, the existing one, so
            // the most specific class is kept. When both checks are true (same class), the
            // incoming creator replaces the existing one.
            final boolean existingPreConditionClassShouldBeReplaced =
                    existingPreConditionsClass.isAssignableFrom(incomingPreConditionsClass);
            final boolean incomingPreConditionClassShouldBeRetained =
                    incomingPreConditionsClass.isAssignableFrom(existingPreConditionsClass);

            LOGGER.info(String.format(
                    "Disambiguating conflict between existing class named %s and incoming class named %s",
                    existingPreConditionsClass, incomingPreConditionsClass));

            if (existingPreConditionClassShouldBeReplaced) {
                LOGGER.info(String.format("Conflict settled on incoming class named %s",
                        incomingPreConditionsClass));
                map.put(versionKey, pcInstanceCreator);
                LOGGER.info("Preconditions factory has registered precondition class name: '"
                        + pcInstanceCreator.createParams.getPreconditionsClass().getName()
                        + "' with transaction id/version: '"
                        + versionKey + "' for schema named: "
                        + pcInstanceCreator.createParams.getSchemaName());
            } else if (incomingPreConditionClassShouldBeRetained) {
                LOGGER.info(String.format("Conflict settled on existing class named %s",
                        existingPreConditionsClass));
            } else {
                    // Neither class is a subtype of the other, so no single class can serve the
                    // key and the whole load fails.
                    throw new IllegalArgumentException(
                            "Invalid precondition configuration encountered with key value of: "
                                    + versionKey
                                    + ". Please verify precondition configuration.");
            }
        } else {
            map.put(versionKey, pcInstanceCreator);
            LOGGER.info("Preconditions factory has registered precondition class name: '"
                    + pcInstanceCreator.createParams.getPreconditionsClass().getName()
                    + "' with transaction id/version: '"
                    + versionKey + "' for schema named: "
                    + pcInstanceCreator.createParams.getSchemaName());
        }
    }

    private static void loadPropertyExpressedPreConditionMetaData(Map<VersionKey, PreConditionsInstanceCreator> instanceCreators) {
        final AppProperties props = AppProperties.getAppProperties();
        final String configuredPreConditionsInstanceInfo =
                props.getStringProperty(PRECONDITIONS_FACTORY_LIST_PROP_NAME, null);
        if (configuredPreConditionsInstanceInfo == null) {
            LOGGER.info("No propery based precondition configuration found.");
        } else {
            final List<String> factoryListInfo =
                    props.getPropertyAsTokens(PRECONDITIONS_FACTORY_LIST_PROP_NAME);

            // Each entry is "transactionId,dataCollectionName,className"
            for (final String factoryEntry : factoryListInfo) {
                LOGGER.info("Preconditions factory registration in progress: '"
                        + factoryEntry + "''");
                // Each entry must hold at least three comma-separated tokens. Fewer throws
                // ArrayIndexOutOfBoundsException, extra tokens are ignored, and tokens are used
                // untrimmed.
                final String[] tokens = factoryEntry.split(",");
                // Property entries are always registered under the default version.
                final PreConditionsInstanceCreator pcInstanceCreator =
                        new PreConditionsInstanceCreator(
                                tokens[0],
                                VersionNumber.getDefaultVersion(),
                                tokens[1],
                                tokens[2]);
                safeAddInstanceCreatorToMap(instanceCreators, pcInstanceCreator);
            }
        }
    }

    /**
     * Loads and organizes all {@code PreConditions}
     * declarations from the application properties and from annotations.
     *
     * @throws IllegalArgumentException on improper declaration of {@link PreConditions} class
     * @return the map of created instance creators
     */
    private static Map<VersionKey, PreConditionsInstanceCreator> loadPreConditionsInstanceCreators() {
        final Map<VersionKey, PreConditionsInstanceCreator> newInstanceCreators = new HashMap<>();

        // Properties are loaded before annotations, so an annotated class of the same class or a
        // subclass replaces a property-declared one for the same key.
        loadPropertyExpressedPreConditionMetaData(newInstanceCreators);

        final List<TransactionAnnotationInfo> transactionAnnotationInfoList =
                TransactionAnnotationInfo.getTransactionAnnotationInfo(PreConditions.class);
        for (final TransactionAnnotationInfo transactionAnnotationInfo : transactionAnnotationInfoList) {
            final VersionKey transactionVersionKey = transactionAnnotationInfo.getTransactionVersionKey();
            final AnnotationInfo annotationInfo = transactionAnnotationInfo.getAnnotationInfo();
            final PreConditionsInstanceCreator pcInstanceCreator = new PreConditionsInstanceCreator(
                    transactionVersionKey.getKey(),
                    annotationInfo.getClassName(),
                    transactionVersionKey.getVersion());
            safeAddInstanceCreatorToMap(newInstanceCreators, pcInstanceCreator);
        }

        return newInstanceCreators;
    }

    /**
     * Constructs a factory instance. The factory will attempt to discover all relevant
     * instances of {@link PreConditions} via annotation data.
     * @throws IllegalArgumentException when loading the built in precondition classes fails.
     */
    public BuiltinPreConditionsFactory() {
        // Throws IllegalArgumentException if any declared class cannot be loaded or two
        // declarations for one key conflict.
        this.refresh();
    }

	public final void refresh() {
        // The new map is built fully outside the lock and then swapped in. Readers see either the
        // old or the new map, and a failed load throws before the swap, leaving the current map in
        // place.
        final Map<VersionKey, PreConditionsInstanceCreator> preConditionCreators =
                loadPreConditionsInstanceCreators();

        this.readWriteLock.writeLock().lock();
        try {
            this.instanceCreators = preConditionCreators;

        } finally {
            this.readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Locates an instance creator for supplied version key or the
     * latest version of precondition from that key.
     * <p>
     * If no instance creator has been registerd for a transaction id or
     * composite transaction id then this method will register a generic
     * instance creator for the transaction key, e.g. a new instance of {@link PreConditions}
     * will be associated with that key.
     *
     * @param transactionVersion is a composite key version expression
     * @return an instance creator for the requested version
     */
    private PreConditionsInstanceCreator getInstanceCreateInfo(VersionKey transactionVersion) {
        PreConditionsInstanceCreator preConditionsInstanceCreator = null;

        this.readWriteLock.readLock().lock();
        preConditionsInstanceCreator  = this.instanceCreators.get(transactionVersion);

        try {
            if (preConditionsInstanceCreator  == null) {
                VersionNumber latestVersion = null;
                // When the exact key is not registered, fall back to the creator with the highest
                // version under the same transaction id. For example, with "X" registered at 1.0
                // and 2.0, a request for "X" at an unregistered version returns the 2.0 creator,
                // whose create params carry version 2.0 rather than the requested one.
                for (final Map.Entry<VersionKey, PreConditionsInstanceCreator> entry : this.instanceCreators.entrySet()) {
                    final VersionKey tranKey = entry.getKey();
                    final VersionNumber tranVersion = tranKey.getVersion();
                    if (tranKey.getKey().equals(transactionVersion.getKey())) {
                        if (latestVersion == null || tranVersion.compareTo(latestVersion) > 0) {
                            preConditionsInstanceCreator  = entry.getValue();
                            latestVersion = tranVersion;
                        }
                    }
                }
            }
        } finally {
            this.readWriteLock.readLock().unlock();
        }

        // No precondition instance creator registered, register a generic
        if (preConditionsInstanceCreator == null) {
            // With nothing registered for the id at any version, a creator for the base class is
            // stored under the exact requested key, so later lookups for that key hit it directly.
            final String preconditionClassName = PreConditions.class.getName();
            preConditionsInstanceCreator  = new PreConditionsInstanceCreator(
                    transactionVersion.getKey(),
                    preconditionClassName,
                    transactionVersion.getVersion());

            this.readWriteLock.writeLock().lock();
            this.instanceCreators.put(transactionVersion, preConditionsInstanceCreator );
            this.readWriteLock.writeLock().unlock();
        }

        return preConditionsInstanceCreator ;
    }

    /**
     * Returns a clean instance of type derived from the abstract class {@link PreConditions} based on this
     * generator configuration.
     *
     * @param transactionId the original unversioned transaction id
     * @return a new instance of the generated class.
     */
    @Override
	public PreConditions create(String transactionId) {
        // UNKNOWN is normally not registered, so this resolves through the fallback to the highest
        // registered version for the id.
        return this.create(new VersionKey(transactionId, VersionNumber.UNKNOWN));
    }

    /**
     * Returns a clean instance of type derived from the abstract class {@link PreConditions} based on this
     * generator configuration.
     *
     * @param transactionVersionKey the key used to identify a PreCondition, usually the original unversioned transaction id
     * @param preConditionData      the collection to use when creating the  PreCondition class
     * @return a new instance of the generated class.
     */
    @Override
	public PreConditions create(VersionKey transactionVersionKey, APDataCollection preConditionData) {
        final PreConditionsInstanceCreator pcCreateInfo = getInstanceCreateInfo(transactionVersionKey);
        return pcCreateInfo.create(preConditionData);
    }

    @Override
    public PreConditions create(VersionKey transactionVersionKey, HttpServletRequest request, APSession apSession) throws APException {
        final PreConditions tpc = this.create(transactionVersionKey);
        if (tpc != null) {
            tpc.updateTransientState(request, apSession);
            // Marked dirty after the transient state is updated from the request and session.
            tpc.getDataCollection().setDirtyFlag(true);
        }

        return tpc;
    }

    /*
     * Initializes a pre-condition instance from AC conversion step data: attaches the supplied
     * data collection, carries over its work item id when it has one, and sets the security
     * profile from the step data when present.
     */
    @Override
    public PreConditions create(VersionKey transactionVersionKey, APDataCollection acordData, AgencyConnectConversionStepData stepData) throws APException {
        final PreConditions tpc = this.create(transactionVersionKey);
        // An id of -1 means the collection carries no work item id, so the instance keeps its own.
        final int workItemId = acordData.getId();
        if (workItemId != -1) {
            tpc.setWorkItemId(workItemId);
        }

        tpc.attach(acordData, true);
        if (stepData != null) {
            final ISecurityProfile securityProfile = stepData.getSecurityProfile();
            if (securityProfile != null) {
                tpc.setSecurityProfile(securityProfile);
            }
        }
        return tpc;
    }

    @Override
    public PreConditionsCreateParams getCreateParams(VersionKey transactionVersionKey) {
        // May register a generic creator for an unregistered id as a side effect.
        return getInstanceCreateInfo(transactionVersionKey).createParams;
    }

    @Override
    public PreConditions create(VersionKey transactionVersionKey) {
        final PreConditionsInstanceCreator pcCreateInfo = getInstanceCreateInfo(transactionVersionKey);
        return pcCreateInfo.create();
    }
}
