package com.quatator.shared.utils;

import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;

/**
 * The Class ProgressBarUtilFactory.
 */
public final class ProgressBarUtilFactory {

    /** The "singleton". */
    private static final IProgressBarUtil PROGRESSBAR_UTIL_INSTANCE = createProgressBarUtilInstance();

    /**
     * Instantiates a new ProgressBarUtilFactory.
     */
    private ProgressBarUtilFactory() {
        // Intentionally empty
    }

    /**
     * Gets the progress bar utility.
     *
     * @return the IProgressBarUtil instance
     */
    public static IProgressBarUtil get() {
        // Every caller shares the one instance built when the class loads.
        return PROGRESSBAR_UTIL_INSTANCE;
    }

    /**
     * Creates the progress bar utility instance.
     *
     * @return the IProgressBarUtil instance
     */
    private static IProgressBarUtil createProgressBarUtilInstance() {
        IProgressBarUtil pbInstance;
        try {
            // Resolves the "progress_bar_util" key through GenericFactory, with ProgressBarUtil as
            // the default. A failure here is thrown from static initialization, so the JVM reports
            // ExceptionInInitializerError and the class is unusable from then on.
            pbInstance = (IProgressBarUtil) GenericFactory.create(
                "progress_bar_util", "com.quatator.shared.utils.ProgressBarUtil");
        } catch (APException exception) {
            throw new IllegalArgumentException("Unable to create ProgressBarUtil instance", exception);
        }
        return pbInstance;
    }
}
