package com.quatator.html.optiongen;

import com.quatator.bootservice.IBootServiceIntf;
import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.util.List;
import java.util.logging.Logger;

/**
 * This Bootstrap service class instantiates a list options providers. The
 * provider classes are listed in the application properties file under the <code>option_list_providers</code> key.
 * The list should contain the FDQN for classes implmenting the IOptionProvider interface.
 */
public class OptionProviderManager implements IBootServiceIntf {

	private static final Logger LOGGER = LoggingManager.getLogger(OptionProviderManager.class.getPackage().getName());

	/**
	 * Static, so it is shared by every instance; once flagged, a new instance also refuses init.
	 */
	private static boolean initialized = false;

	/**
	 * This boostrap service initializes any option list providers specified in the
	 * application properties. If a provider cannot be created or initialized, an
	 * error is logged and initialization stops.
	 * 
	 * @return true if all providers were initialized; false otherwise
	 */
	@Override
	public boolean init() {
		// init never sets the flag itself; only flagAsInitialized does.
		if (initialized) {
			throw new IllegalStateException("Object already initialized.");
		}
		List<String> providers = AppProperties.getAppProperties().getPropertyAsTokens(
				IOptionConstants.OPTION_LIST_PROVIDERS);
		// Providers start in the order they are listed. The first failure stops the loop, so later
		// providers never initialize, while earlier ones stay registered.
		for (String fullyQualifiedClassName : providers) {
			LOGGER.info("Instantiating Option Provider of type ==> " + fullyQualifiedClassName);
			try {
				// A class that does not implement IOptionProvider fails this cast with
				// ClassCastException, which is not caught below.
				IOptionProvider provider = (IOptionProvider) GenericFactory.create(fullyQualifiedClassName);
				if (!provider.init()) {
					LOGGER.severe("Initialization of option provider manager: "+fullyQualifiedClassName+" failed.");
					return false;
				}
			} catch (APException ex) {
				ExceptionLogger.log(ex,getClass(),"init" );
				LOGGER.severe("Initialization of option provider manager: "+fullyQualifiedClassName+" failed.");
				return false;
			}
		}
		return true;
	}

	/**
	 * @see com.quatator.bootservice.IBootServiceIntf#getName()
	 */
	@Override
	public String getName() {
		return this.getClass().getName();
	}

	/**
	 * @see com.quatator.bootservice.IBootServiceIntf#flagAsInitialized(boolean)
	 */
	@Override
	public void flagAsInitialized(boolean flag) {
		setInitializedFlag(flag);
	}

	/**
	 * Mutator for the <code>initalized</code> flag.
	 * 
	 * @param flag
	 */
	private static void setInitializedFlag(boolean flag) {
		initialized = flag;
	}

}
