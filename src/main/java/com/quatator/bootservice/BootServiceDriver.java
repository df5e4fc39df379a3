/*
 * Boots each subsystem named in the boot_service_providers property, in list order: it loads the
 * class by name, creates it with its no-argument constructor and calls init on it. Providers that
 * cannot be created, or whose init returns false, are collected by class name, and a sticky static
 * flag records whether every step succeeded. Memory use is logged before any provider runs, after
 * each one and in total. All state is static, so calling bootSubSystems again appends to the same
 * failure list and flag.
 */
package com.quatator.bootservice;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.runtime.APRuntime;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class BootServiceDriver {
    private static Logger logger = LoggingManager.getLogger(BootServiceDriver.class.getPackage().getName());
    private static AppProperties appProperties = AppProperties.getAppProperties();

    /**
     * Starts true and can only change to false, through setSystemBootSuccess.
     */
    private static boolean systemBootSuccess = true;
    private static List<String> problematicBootstapServices = new ArrayList<String>();

    private BootServiceDriver() {
    }

    public static boolean getSystemBootSuccessFlag() {
	return systemBootSuccess;
    }

    public static void bootSubSystems() {

	List<String> serviceNames = appProperties.getPropertyAsTokens(IBootServiceConstants.boot_service_providers);
	String defaultCheck = serviceNames.get(0);
	// A first entry of default is treated as an unusable list, so booting stops with a
	// RuntimeException before any provider is loaded.
	if (defaultCheck.equals("default")) {
	    String failedMsg = "A valid boot service list could not read from the properties file.  Check the location of the file AND make sure it has a valid entry for boot_service_providers.";
	    logger.severe(failedMsg);
	    throw new RuntimeException(failedMsg);
	}
	int numProviders = serviceNames.size();

	// Requests a garbage collection before the baseline reading, so the per-service and total
	// figures are less affected by leftover garbage.
	System.gc();

	APRuntime apRuntime = new APRuntime();
	long usedMemoryBeforeAll = apRuntime.getUsedMemory();

	NumberFormat formatter = NumberFormat.getIntegerInstance();
	logger.config("Runtime stats before boot strap services loaded: " + apRuntime.toString());

	for (int ix = 0; ix < numProviders; ix++) {
	    String fullyQualifiedClassName = serviceNames.get(ix);

	    logger.info("Instantiating Boot Service Provider ==> " + ix + " of type " + fullyQualifiedClassName);

	    Class<?> object = null;
	    IBootServiceIntf provider = null;

	    try {

		object = Class.forName(fullyQualifiedClassName);
		// Needs an accessible no-argument constructor and a class that implements
		// IBootServiceIntf; otherwise the catch below records the class as failed.
		provider = (IBootServiceIntf) object.newInstance();

	    } catch (Exception ex) {
		ExceptionLogger.log(ex, BootServiceDriver.class, "bootSubSystems");
		logger.severe("Exception: " + ex.toString() + " check properties file for correct bootstrap class name entry.");
		setSystemBootSuccess(false);
		problematicBootstapServices.add(fullyQualifiedClassName);
		// A class that fails here is skipped entirely: init and flagAsInitialized are never called
		// on it, and the remaining providers still run.
		continue;
	    }

	    boolean retval = provider.init();

	    if (!retval) {
		problematicBootstapServices.add(fullyQualifiedClassName);
	    }

	    // Passing true after an earlier failure leaves the flag false.
	    setSystemBootSuccess(retval);
	    long usedMemoryBeforeService = apRuntime.getUsedMemory();
	    apRuntime.refresh();
	    logger.config(fullyQualifiedClassName + " consumed " + formatter.format(apRuntime.getUsedMemory() - usedMemoryBeforeService) + " bytes of memory");
	    logger.config("Runtime stats after boot strap service '" + fullyQualifiedClassName + "' " + apRuntime.toString());
	    provider.flagAsInitialized(true);
	}
	logger.config("Boot strap services consumed " + formatter.format(apRuntime.getUsedMemory() - usedMemoryBeforeAll) + " bytes of memory");

    }

    /*
     * Once a failure has been recorded, the flag stays false.
     */
    private static void setSystemBootSuccess(boolean success) {
	if (!systemBootSuccess) {
	    return;
	}
	systemBootSuccess = success;
    }

    public static String[] getProblematicBootstrapServices() {
	// Returns the recorded class names as an array, in the order the failures occurred.
	return ArrayHelper.copyToArray(problematicBootstapServices, String.class);
    }

}
