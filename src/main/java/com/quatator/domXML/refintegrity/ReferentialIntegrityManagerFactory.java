package com.quatator.domXML.refintegrity;

import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

/**
 * Creates the referential integrity manager named by the property
 * <code>referential_integrity_manager_class</code>, looked up first with the line of business code as
 * prefix (<code>&lt;lob&gt;.referential_integrity_manager_class</code>). An empty value means none.
 */
public final class ReferentialIntegrityManagerFactory {

	/** The property naming the manager class. */
	public static final String MANAGER_CLASS_PROPERTY = "referential_integrity_manager_class";

	private static final String DEFAULT_MANAGER_CLASS = "com.quatator.data.ComprehensiveReferentialIntegrityManager";

	private ReferentialIntegrityManagerFactory() {
	}

	/**
	 * @param variables the circumstances of the manager
	 * @return the manager, or null when none is configured
	 * @throws APException if the configured class cannot be created
	 */
	public static IReferentialIntegrityManager create(ReferentialIntegrityVariables variables) throws APException {
		String lob = variables.getLOBCode() == null ? null : variables.getLOBCode().getCode();
		String className = lob == null
				? AppProperties.getAppProperties().getStringProperty(MANAGER_CLASS_PROPERTY, DEFAULT_MANAGER_CLASS)
				: AppProperties.getAppProperties().getStringProperty(MANAGER_CLASS_PROPERTY, DEFAULT_MANAGER_CLASS, lob, "");
		if (className == null || className.trim().length() == 0) {
			return null;
		}
		Object manager;
		try {
			manager = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new APException("Cannot create the referential integrity manager " + className, e);
		}
		if (!(manager instanceof IReferentialIntegrityManager)) {
			throw new APException(className + " is no " + IReferentialIntegrityManager.class.getName());
		}
		if (manager instanceof BasicReferentialIntegrityManager) {
			((BasicReferentialIntegrityManager) manager).setVariables(variables);
		}
		return (IReferentialIntegrityManager) manager;
	}
}
