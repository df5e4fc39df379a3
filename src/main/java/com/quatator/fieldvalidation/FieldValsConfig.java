package com.quatator.fieldvalidation;

import com.quatator.utils.AppProperties;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * Supports configuration settings specified via the fieldValsConfig element
 * (that can be specified either at the top level or at the template level).
 * 
 * The point of all this is to support the capability of dynamically enabling or
 * disabling various field validation behavior, with the ability of this
 * behavior to be: master supervisor (e.g. top level) decided; master supervised
 * (e.g. template level) decided; or specifically overridden at the individual
 * element level.

 * NOTE: prevalidate is simply a boolean enabled (true) or disabled (false) setting... the default setting is true.
 * NOTE: fieldValidations has more complexity to it... the default is enabled.
 */
public class FieldValsConfig implements Serializable {
	private static final long serialVersionUID = -27308257114752992L;

	/** master setting values */
	private static final int NOT_KNOWN = 0, BOTH_DISABLED = 1,    ONE_DISABLED = 2, BOTH_ENABLED = 4;
	/** disable flag bits */
	private static final int NEITHER_DISABLED = 0, CLIENT_SIDE_DISABLED = 1, SERVER_SIDE_DISABLED = 2;

	/** master setting */
	int masterSetting = NOT_KNOWN;

	/** disable flags */
	int disableFlags = NOT_KNOWN;

	/** preValidate enable flag */
	boolean preValidate = false;

	/**
	 * This constructor leaves masterSetting at NOT_KNOWN and preValidate false, so the instance
	 * decides nothing by itself: every check falls through to the supervisor, and with no
	 * supervisor every check returns false.
	 */
	public FieldValsConfig() {
		super();
	}

	public FieldValsConfig(Element fieldValConfigElement) {
		super();

		init(fieldValConfigElement);

	}

	/**
	 * Processes the fieldValsConfig element parsing out the fieldValidations and preValiate
	 * values.
	 * 
	 * @param fieldValConfigElement
	 *            Reference to the fieldValsConfig element. It is possible
	 *            that this may be a null reference.
	 */
	private void init(Element fieldValConfigElement) {
		// These are the results for a null element: neither side decided locally, so every
		// check defers to the supervisor, and pre-validation on.
		masterSetting = NOT_KNOWN;
		disableFlags = NEITHER_DISABLED;
		preValidate = true;

		if (fieldValConfigElement == null) {
			return;
		}

		// parse the prevalidate attribute if present
		String preValidateConfigValue = fieldValConfigElement
				.getAttributeValue("prevalidate");
		// An absent prevalidate attribute is passed with true as the default.
		preValidate = AppProperties
				.determineTrueFalseValue(preValidateConfigValue, true);

		String fieldValidationSetting = fieldValConfigElement
				.getAttributeValue("fieldValidations");
		// A missing fieldValidations attribute means enabled, unlike a missing element, which
		// defers to the supervisor.
		if (fieldValidationSetting == null) {
			fieldValidationSetting = "enabled";
		}
		// The comparisons are case-sensitive, so "Disabled" reaches the IllegalArgumentException
		// below.
		if (fieldValidationSetting.equals("disabled")) {
			masterSetting = BOTH_DISABLED;
			// These flags are informational only; BOTH_DISABLED already decides both sides before
			// the flags are read.
			disableFlags = CLIENT_SIDE_DISABLED | SERVER_SIDE_DISABLED;
		} else if (fieldValidationSetting.equals("enabled")) {
			masterSetting = BOTH_ENABLED;
		} else if (fieldValidationSetting.equals("clientSideDisabled")) {
			masterSetting = ONE_DISABLED;
			disableFlags = CLIENT_SIDE_DISABLED;
		} else if (fieldValidationSetting.equals("serverSideDisabled")) {
			masterSetting = ONE_DISABLED;
			disableFlags = SERVER_SIDE_DISABLED;
		} else {
			throw new IllegalArgumentException(
					"Unrecognized fieldValidations='" + fieldValidationSetting
							+ "' attribute");
		}

	}

	/**
	 * Determines if a specific side (client, server) fieldVals are enabled.
	 * 
	 * @param supervisor Reference to a supervisory master (this instance is
	 *            managed through a hierarchical chain of master (e.g. actual
	 *            fieldValConfig element of custom.xml instance) and zero or more
	 *            supervisors (e.g. custom.xml template configured level)). This
	 *            hierarchical chaining arrangement is depth first (e.g.
	 *            supervisors are consulted until one is found that can make a
	 *            definitive decision).
	 * @param checkSideDisableFlag SERVER_SIDE_DISABLED or CLIENT_SIDE_DISABLED
	 *            to be checked.
	 * 
	 * @return true if the requested side fieldVals are enabled; otherwise
	 *         false.
	 */
	private boolean shouldRunSideFieldVals(FieldValsConfig supervisor,
			int checkSideDisableFlag) {
		// local instance decides definitively...
		if (masterSetting == BOTH_ENABLED) {
			return true;
		}

		// local instance decides definitively...
		if (masterSetting == BOTH_DISABLED) {
			return false;
		}

		// local instance definitively decides if object lives or dies...
		if (masterSetting == ONE_DISABLED
				&& (disableFlags & checkSideDisableFlag) > 0) {
			// Only the requested side is refused here; the other side of a ONE_DISABLED config is
			// not granted locally and falls through to the supervisor.
			return false;
		}

		// if a supervisor is configured, allow this call to cascade upwards
		// (e.g. depth first)
		boolean shouldRunSide = false;
		// With no supervisor the result is false, so clientSideDisabled alone also yields false
		// for the server side.
		if (supervisor != null) {
			// null is passed here, so only one level of supervision is ever consulted. A
			// supervisor in state NOT_KNOWN also answers false.
			shouldRunSide = supervisor.shouldRunSideFieldVals(null,
					checkSideDisableFlag);
		}

		return shouldRunSide;
	}

	/**
	 * Interrogates if serverside fieldVals are configured as enabled.
	 * 
	 * @param supervisor Reference to a supervisory master (this instance is
	 *            managed through a hierarchical chain of master (e.g. actual
	 *            fieldValConfig element of custom.xml instance) and zero or more
	 *            supervisors (e.g. custom.xml template configured level)). This
	 *            hierarchical chaining arrangement is depth first (e.g.
	 *            supervisors are consulted until one is found that can make a
	 *            definitive decision).
	 * 
	 * @return true if serverside fieldVals are enabled; otherwise false.
	 */
	public boolean serverSideFieldValsEnabled(FieldValsConfig supervisor) {
		return shouldRunSideFieldVals(supervisor, SERVER_SIDE_DISABLED);
	}

	/**
	 * Interrogates if clientside fieldVals are configured as enabled.
	 * 
	 * @param supervisor Reference to a supervisory master (this instance is
	 *            managed through a hierarchical chain of master (e.g. actual
	 *            fieldValConfig element of custom.xml instance) and zero or more
	 *            supervisors (e.g. custom.xml template configured level)). This
	 *            hierarchical chaining arrangement is depth first (e.g.
	 *            supervisors are consulted until one is found that can make a
	 *            definitive decision).
	 * 
	 * @return true if clientside fieldVals are enabled; otherwise false.
	 */
	public boolean clientSideFieldValsEnabled(FieldValsConfig supervisor) {
		return shouldRunSideFieldVals(supervisor, CLIENT_SIDE_DISABLED);
	}

	/**
	 * Interrogates if pre-validation is configured as enabled.
	 * 
	 * @param supervisor Reference to a supervisory master (this instance is
	 *            managed through a hierarchical chain of master (e.g. actual
	 *            fieldValConfig element of custom.xml instance) and zero or more
	 *            supervisors (e.g. custom.xml template configured level)). This
	 *            hierarchical chaining arrangement is depth first (e.g.
	 *            supervisors are consulted until one is found that can make a
	 *            definitive decision).
	 * 
	 * @return true if pre-validation is enabled; otherwise false.
	 */
	public boolean shouldPreValidate(FieldValsConfig supervisor) {
		// local instance takes initial stab at it...
		if (preValidate) {
			// Because init defaults preValidate to true, only an explicit false or the no-argument
			// constructor reaches the supervisor.
			return true;
		}

		// allow more informed supervisor to weigh in (e.g. depth first)
		if (supervisor != null) {
			// Only one level is consulted, because the supervisor receives no supervisor of its
			// own.
			return supervisor.shouldPreValidate(null);
		}

		// original default
		return false;
	}

}
