package com.quatator.security.validation;

import com.quatator.domXML.APDataCollection;
import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.SuspiciousRequestException;
import com.quatator.utils.AppProperties;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Validates named inputs with the validators of the property "security.input_validators":
 * entries "NAME=class" or "NAME=class=argument" separated by ";" (the argument goes to a
 * constructor taking a String). By default PAGE_NAME and TRANSACTION_NAME are checked.
 */
public final class InputValidationManager {

	private static final Logger LOGGER = LoggingManager.getLogger(InputValidationManager.class.getPackage().getName());

	private static final String DEFAULT_VALIDATORS = "PAGE_NAME=" + PageValidator.class.getName() + "=;TRANSACTION_NAME="
			+ TransactionValidator.class.getName();

	private static volatile InputValidationManager instance;

	private final Map<String, IInputValidator> validators = new LinkedHashMap<String, IInputValidator>();

	private InputValidationManager() {
		for (String entry : AppProperties.getAppProperties().getPropertyAsTokens("security.input_validators", DEFAULT_VALIDATORS, true)) {
			String[] parts = entry.split("=", 3);
			try {
				Class<?> type = Class.forName(parts[1].trim());
				Object validator = parts.length == 3 ? type.getConstructor(String.class).newInstance(parts[2])
						: type.getDeclaredConstructor().newInstance();
				validators.put(parts[0].trim(), (IInputValidator) validator);
			} catch (ReflectiveOperationException | RuntimeException exception) {
				throw new IllegalStateException("Invalid entry in security.input_validators: " + entry, exception);
			}
		}
	}

	/** @return the manager */
	public static InputValidationManager getValidationManager() {
		if (instance == null) {
			synchronized (InputValidationManager.class) {
				if (instance == null) {
					instance = new InputValidationManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Checks the fields of a request document that have a validator.
	 *
	 * @param document the document sent with the request
	 * @param request the request
	 * @param response the response
	 * @throws SuspiciousRequestException if a value is refused
	 */
	public void validateXMLDocument(APDataCollection document, HttpServletRequest request, HttpServletResponse response)
			throws SuspiciousRequestException {
		for (Map.Entry<String, IInputValidator> entry : validators.entrySet()) {
			check(entry.getKey(), document.getFieldValue(entry.getKey(), null), entry.getValue(), request);
		}
	}

	private static void check(String name, String value, IInputValidator validator, HttpServletRequest request)
			throws SuspiciousRequestException {
		if (value != null && !validator.isValid(name, value, request)) {
			LOGGER.warning(String.format("Input %s refused by %s", name, validator.getClass().getName()));
			throw new SuspiciousRequestException("Invalid value for input " + name);
		}
	}
}
