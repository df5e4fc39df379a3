package com.quatator.preconditions;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.util.logging.Logger;

/**
 * Determines which {@code IPreConditionsFactory} implementation is used for
 * creating PreConditions object instances.
 * <ul>
 * <li>
 * The single key is preconditions_factory_class_name in the app
 * properties. If defined, then the corresponding fully qualified class will be
 * loaded during the class initialization to instantiate a preconditions factory
 * instance.</li>
 * <li>
 * If no property is defined, then {@code BuiltinPreConditionsFactory} is
 * used.</li>
 * </ul>
 *
 */
public final class PreConditionsFactoryDispenser {
    /**
     * Logger instance used for issuing log messages.
     */
    protected static final Logger LOGGER = LoggingManager.getLogger(PreConditionsFactoryDispenser.class.getPackage().getName());
    private static final String PRECONDITIONS_FACTORY_CLASS_NAME = "preconditions_factory_class_name";
    /**
     * Resolved once during class initialization and never changes afterwards.
     */
    private static final IPreConditionsFactory SINGLETON = loadPreConditionsFactoryInstance();

    /**
     * Prevents this class from being arbitrarily instantiated.
     */
    private PreConditionsFactoryDispenser() {
        super();
    }

    /**
     * Helper method used to load the class that implements the PreConditions
     * factory interface. This method with throw an error, if the class is not
     * something that can be instantiated.
     *
     * @return implementation of {@code IPreConditionsFactory}, or {@code null}
     * if no factory instance could be created.
     */
    private static IPreConditionsFactory loadPreConditionsFactoryInstance() {

        try {
            // Falls back to BuiltinPreConditionsFactory when the property is not configured.
            final IPreConditionsFactory preConditionsFactoryInstance =
                    (IPreConditionsFactory) GenericFactory.create(PRECONDITIONS_FACTORY_CLASS_NAME,
                            BuiltinPreConditionsFactory.class.getName());
            if (preConditionsFactoryInstance != null) {
                LOGGER
                        .info("Using preconditions class: '" + preConditionsFactoryInstance.getClass().getName() +
                                " for creating PreConditions object instances");
                return preConditionsFactoryInstance;
            } else {
                LOGGER.info("No preconditions factory class registered.");
            }

            // A null factory is returned as is. It disables preconditions processing wherever
            // supportsPreConditionsProcessing is checked.
            return preConditionsFactoryInstance;
        } catch (APException ex) {
            // Thrown during static initialization, this surfaces as ExceptionInInitializerError,
            // and later uses of the class fail with NoClassDefFoundError.
            throw new IllegalStateException("Failed to load precondition factory class", ex);
        }
    }

    /**
     * Returns a value indicating whether PreConditions processing is
     * supported. The determination is based on whether the
     * PreConditionsFactoryDispenser has been configured with a non null
     * {@code IPreConditionsFactory} instance.
     *
     * @return True if supported. false if not.
     */
    public static boolean supportsPreConditionsProcessing() {
        // Supported exactly when a factory instance was created at class load.
        return SINGLETON != null;
    }

    /**
     * Returns the configured {@code IPreConditionsFactory} instance.
     *
     * @return the preconditions factory instance, possibly {@code null}.
     */
    public static IPreConditionsFactory getPreConditionsFactoryInstance() {
        return SINGLETON;
    }
}
