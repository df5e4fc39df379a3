package com.quatator.fieldvalidation;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.factory.GenericFactory;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.fieldvalidation.validators.IValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseListElement;
import com.quatator.html.elements.BaseTextElement;
import com.quatator.html.elements.HiddenElement;
import com.quatator.html.elements.ValidationElement;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.ResourceRepository;
import com.quatator.shared.APException;
import com.quatator.shared.LoggableStackTrace;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * The ValidationManager is responsible for describing and abstracting
 * the validation of user entered data on the server.
 * <p>
 * The basic unit of knowledge that manages field validation is an implementation
 * of the IValidator interface. These implementations are abstracted by defining
 * techniques for obtaining and invoking the validations.
 * <p>
 * Ready made validations are built into the SDK. Custom validators are available
 * by naming the fully scoped class name of the validator implementation in the
 * validation rule that invokes it.
 */
public final class ValidationManager {
    private static final Logger LOGGER = LoggingManager
            .getLogger(ValidationManager.class.getPackage().getName());
    private static final String CLASSNAME = ValidationManager.class.getName();
    /**
     * Keyed by fully qualified class name and guarded by READ_WRITE_LOCK for both reads and
     * writes.
     */
    private static final Map<String, IValidator> CUSTOM_VALIDATOR_CACHE = new HashMap<>();
    private static final ReentrantReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock();
	/**
	 * Read once when the class loads; changing the property later has no effect until restart.
	 */
	private static final boolean DUMP_ERRORS_TO_LOG = AppProperties.getAppProperties().
		getTrueFalseBooleanProperty("dump_validation_errors", false);
	
    static private final class BuiltinValidationEntry {
        private static final Logger LOGGER
                = LoggingManager.getLogger(BuiltinValidationEntry.class.getPackage().getName());
        private final String type;
        private final BaseValidator validator;
        private final boolean supportsMultiples;

        private BuiltinValidationEntry(String type, String className) {
            this(type, className, false);
        }

        private BuiltinValidationEntry(String type, String className, boolean supportsMultiples) {
            final String funcName = "BuiltinValidationEntry";
            // The package here is com.quatator.fieldvalidation, so "RequiredValidator" resolves
            // to com.quatator.fieldvalidation.validators.builtin.RequiredValidator.
            final String fullClassPathName = this.getClass().getPackage().getName() + ".validators.builtin." + className;
            try {
                this.type = type;
                this.supportsMultiples = supportsMultiples;
                this.validator = (BaseValidator) GenericFactory.create(fullClassPathName);
                // Built-in instances live in a static array shared by all requests, so they must
                // be stateless. This exception and the one below are thrown while the class
                // initializes, so a bad entry makes every use of BuiltinValidationEntry fail.
                if (!validator.isStateless()) {
                    throw new IllegalStateException("All SDK built-in validators should be stateless");
                }
            } catch (APException ex) {
                LOGGER.severe("Issue with validator class name of: '" + fullClassPathName + "'");
                ExceptionLogger.log(ex, BuiltinValidationEntry.class, funcName);
                throw new IllegalArgumentException(ex);
            }
        }

        public String getType() {
            return type;
        }

        public BaseValidator getValidator() {
            return validator;
        }

        public boolean supportsMultiples() {
            return supportsMultiples;
        }

        // Entries created with supportsMultiples set may appear more than once on a field.
        private static final BuiltinValidationEntry BUILTIN_SDK_VALIDATOR_CACHE[] = {
            new BuiltinValidationEntry("required", "RequiredValidator"),
            new BuiltinValidationEntry("maxLength", "MaxLengthValidator"),
            new BuiltinValidationEntry("minLength", "MinLengthValidator"),
            new BuiltinValidationEntry("phone", "PhoneValidator"),
            new BuiltinValidationEntry("ssn", "SSNValidator"),
            new BuiltinValidationEntry("fein", "FEINValidator"),
            new BuiltinValidationEntry("minValue", "MinValueValidator"),
            new BuiltinValidationEntry("maxValue", "MaxValueValidator"),
            new BuiltinValidationEntry("ACORDDateFormat", "ACORDDateValidator"),
            new BuiltinValidationEntry("USDateFormat", "USDateValidator"),
            new BuiltinValidationEntry("verifyListSelection", "SelectListValidator"),
            new BuiltinValidationEntry("format", "PatternValidator", true), // alias of pattern
            new BuiltinValidationEntry("length", "LengthValidator"),
            new BuiltinValidationEntry("numeric", "NumericValidator"),
            new BuiltinValidationEntry("alphanumeric", "AlphanumericValidator"),
            new BuiltinValidationEntry("USZipCode", "USZipCodeValidator"),
            new BuiltinValidationEntry("email", "EmailValidator"),
            new BuiltinValidationEntry("pattern", "PatternValidator", true),
            new BuiltinValidationEntry("dateCompare", "DateCompareValidator", true),
            new BuiltinValidationEntry("date", "DateValidator"),
            new BuiltinValidationEntry("time", "TimeValidator"),
        };

        /**
         * Linear, case-sensitive search where the first matching type wins; returns null for an
         * unknown type.
         */
        public static BuiltinValidationEntry acquire(String type) {
            for (int ix = 0; ix < BUILTIN_SDK_VALIDATOR_CACHE.length; ++ix) {
                if (type.equals(BUILTIN_SDK_VALIDATOR_CACHE[ix].type)) {
                    return BUILTIN_SDK_VALIDATOR_CACHE[ix];
                }
            }

            return null;
        }
    }

    private ValidationManager() {
    }

    private static IValidator checkCustomValidatorCache(String javaClassName) {
        try {
            READ_WRITE_LOCK.readLock().lock();
            return CUSTOM_VALIDATOR_CACHE.get(javaClassName);
        } finally {
            READ_WRITE_LOCK.readLock().unlock();
        }
    }

    private static void addToCustomValidatorCache(final IValidator validator) {
        final ResourceRepository resourceRepository = ResourceRepository.getRepository();
        // Only stateless validators are cached, because one cached instance is shared by every
        // caller and thread. Nothing is cached when the repository supports hot reloads, so each
        // lookup loads the class again and creates a fresh instance.
        if (validator.isStateless() && !resourceRepository.supportsHotReloads()) {
            try {
                READ_WRITE_LOCK.writeLock().lock();
                // The key is the runtime class name, which matches the name passed to
                // Class.forName, so later lookups hit this entry.
                CUSTOM_VALIDATOR_CACHE.put(validator.getClass().getName(), validator);
            } finally {
                READ_WRITE_LOCK.writeLock().unlock();
            }
        }

    }

    public static BaseValidator acquireBuiltinValidator(final String type) {
        final BuiltinValidationEntry builtinValidationEntry = BuiltinValidationEntry.acquire(type);
        if (builtinValidationEntry != null) {
            return builtinValidationEntry.getValidator();
        }
        return null;
    }

    public static IValidator acquireCustomValidator(final String javaClassName)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Class<?> theClass = null;
        // The lookup and the insert are separate lock sections. Two threads that both miss the
        // cache may each create an instance, and the later put replaces the earlier. Each caller
        // still gets its own working validator.
        IValidator customValidator = checkCustomValidatorCache(javaClassName);
        if (customValidator == null) {
            theClass = Class.forName(javaClassName);
            // The class needs an accessible no-argument constructor. Non-stateless custom
            // validators are created anew on every call.
            customValidator = (IValidator) theClass.newInstance();
            addToCustomValidatorCache(customValidator);
        }
        return customValidator;

    }

    /**
     * The acquire method will identify the implementation from the passed in
     * data.
     *
     * @param validationElementSource The ValidationElement that drives the
     * validation process.
     * @return The Validator related to this metadata; null if there is an
     * issue. An issue is represented by logging a severe message.
     */
    public static IValidator acquire(final ValidationElement validationElementSource) {
        try {
            // Only here is "custom" matched ignoring case. For a custom rule the value attribute
            // holds the fully qualified class name.
            if (validationElementSource.getType().equalsIgnoreCase("custom")) {
                return acquireCustomValidator(validationElementSource.getValue());
            }
            final String type = validationElementSource.getType();
            final IValidator builtinValidator = acquireBuiltinValidator(type);
            if (builtinValidator != null) {
                return builtinValidator;
            }
            throw new IllegalArgumentException("Unrecognized validation meta data element");
        } catch (final Exception exception) {
            LOGGER.severe(CLASSNAME
                    + " unable to instantiate validator for validation type of: '"
                    + validationElementSource.getType() + " and value of " + validationElementSource.getValue()
                    + "' exception text: '" + exception.getMessage() + "'");
            LOGGER.severe(LoggableStackTrace.getStackTrace(exception));
            return null;
        }
    }

    /**
     * Build a list of ValidationElements that are representative of the
     * validations applied to this passed in BaseElement.
     *
     * @param baseElement A non-null, populated BaseElement that has a related
     * validation for this field.
     * @param metadataXMLElement The XML Element that refers to this BaseElement
     * @return An array of zero or more non-null ValidationElements.
     */
    @SuppressWarnings("unchecked")
    public static ValidationElement[] assemble(final BaseElement baseElement, final Element metadataXMLElement) {

        // Implicit rules are added before the metadata rules. Since validateFieldValue stops at
        // the first failure, this order decides which error a field reports. A HiddenElement gets
        // no rules and yields an empty array.
        final List<ValidationElement> validationElementList = new LinkedList<>();
        //Check if IS NOT hidden
        if (!(baseElement instanceof HiddenElement)) {
            if (baseElement.isRequiredFlag()) {
                validationElementList.add(new ValidationElement(baseElement, "required", "true"));
            }
            if (baseElement instanceof BaseTextElement) {
                final BaseTextElement baseTextElement = (BaseTextElement) baseElement;
                int length = baseTextElement.getLength();
                // -1 means the attribute was not set, so no rule is added.
                if (length != -1) {
                    validationElementList.add(new ValidationElement(baseElement, "length", Integer.toString(length)));
                }
                final int minLength = baseTextElement.getMinLength();
                if (minLength != -1) {
                    validationElementList.add(new ValidationElement(baseElement, "minLength", Integer.toString(minLength)));
                }
                final int maxLength = baseTextElement.getMaxLength();
                if (maxLength != -1) {
                    validationElementList.add(new ValidationElement(baseElement, "maxLength", Integer.toString(maxLength)));
                }
            } else if (baseElement instanceof BaseListElement) {
                    validationElementList.add(new ValidationElement(baseElement, "verifyListSelection", "true"));
            }
            // Each validation child is applied after the implicit rules, in document order.
            final List<Element> validationXMLElementList = metadataXMLElement.getChildren("validation");
            for (final Element validationXMLElement : validationXMLElementList) {
               createValidationElement(validationElementList,baseElement, validationXMLElement);
            }
        }
        return (ArrayHelper.copyToArray(validationElementList, ValidationElement.class));
    }

    /**
     * Build the representation the <validation> metadata element.
     * @param validationElementList The previously encountered list of <validation> elements to link to the validator.
     * @param baseElement The metadata element to link the <validation> element to.
     * @param validationXMLElement The <validation> XML metadata element.
     * @return A non-null entry in the validationElementList that maybe also include a previously encountered <validation type=.../>.
     */
    private static ValidationElement createValidationElement(final List<ValidationElement> validationElementList,
            final BaseElement baseElement, final Element validationXMLElement) {
        ValidationElement validationElement = null;
        // check if there are multiple elements with the same type value
        final String searchType = validationXMLElement.getAttributeValue("type");
        // getAttributeValue returns null when the type attribute is absent, so this comparison
        // requires the attribute to be present.
        if (!searchType.equals("custom")) {
            final BuiltinValidationEntry validationEntry = BuiltinValidationEntry.acquire(searchType);
            // Built-in types without multiples support merge into an entry already in the list,
            // for example an explicit maxLength rule merging into the implicit one. The pattern,
            // format and dateCompare types, custom validators and unknown types always add a new
            // entry.
            if (validationEntry != null && !validationEntry.supportsMultiples()) {
                for (final ValidationElement ve : validationElementList) {
                    final String type = ve.getType();
                    if (type.equals(searchType)) {
                        validationElement = ve;
                        break;
                    }
                }
            }
        }
        // found candidate validator with the same type
        if (validationElement != null) {
            validationElement.setValidationElement(validationXMLElement);
        } else {
            validationElement = new ValidationElement(baseElement, validationXMLElement);
            validationElementList.add(validationElement);
        }
        // An unknown type is still added to the list before this check fails. The
        // IllegalArgumentException then propagates out of assemble.
        if (!verifyValidationType(validationElement.getType())) {
            throw new IllegalArgumentException("Invalid type attribute on validation element: " + validationElement.toString());
        }
        return validationElement;
    }

    /**
     * The validatePageData method performs validation on the fields passed into
     * it.
     * @param fieldsToValidate The fields to validate.
     * @param htmlDataContainer The source data container used to provide data values 
     * to the validators.
     * @param apData The Data Collection which in turn will be used by the page handler to process the page
     * @param dataManager The Data Manager associated with the apData collection
     * @param controlData The control data associated with the given Data collection
     * @return An array of non-null ValidationError objects representing 
     * non-fatal validation errors.
     */
    public static ValidationError[] validatePageData(final BaseElement[] fieldsToValidate, final HTMLDataContainer htmlDataContainer,
            final APDataCollection apData, final DataManager dataManager, final ControlData controlData) {
        final List<ValidationError> validationErrorList = new LinkedList<>();
        ValidationError validationError;
        BaseElement baseElement;
        // One context is shared by all fields; the value and validation element are reset per
        // field and per rule.
        final ValidationContext validationContext = ValidationContext.create(htmlDataContainer, apData, dataManager, controlData);
        for (int fieldIx = 0; fieldIx < fieldsToValidate.length; ++fieldIx) {
            baseElement = fieldsToValidate[fieldIx];
            // The submitted value is looked up by the element id.
            final String value = htmlDataContainer.getStringValue(baseElement.getId());
			validationError = validateFieldValue(baseElement, validationContext, value);
			if( validationError != null ) {
				if( DUMP_ERRORS_TO_LOG ) {
					LOGGER.info(validationError.toString());
				}
				validationErrorList.add(validationError); 
			} // If there is an error
        } // END for (int fieldIx = 0; fieldIx < fieldsToValidate.length; ++fieldIx)

        return (ArrayHelper.copyToArray(validationErrorList, ValidationError.class));

    }

    /**
     * Validate the field value provided against the validation element settings of the corresponding base element.
     * @param baseElement The metadata and validation element related to the value represented here.
     * @param validationContext The validation context to execute against.
     * @param value The value to validate.
     * @return null if no data is flagged as invalid.
     */
    public static ValidationError validateFieldValue(final BaseElement baseElement,  final ValidationContext validationContext, final String value) {
        final ValidationElement[] validationElements = baseElement.getValidationElements();
        // A field with no validation elements (null) never produces an error.
        if (validationElements == null) {
            return null;
        }
        ValidationElement ve;
        IValidator validator;
        ValidationError tempValidationError;
        validationContext.setValue(value);
        for (int ix = 0; ix < validationElements.length; ++ix) {
            ve = validationElements[ix];
            validator = acquire(ve);
            if (validator == null) {
                continue; // acquire has already logged the issue
            }
            // The user-defined slot is cleared so data left by one validator is not seen by the
            // next one on the same field.
            validationContext.setUserDefined(null); // Clear former entries
            validationContext.setValidationElement(ve);
            tempValidationError = validator.validate(validationContext);
            if (tempValidationError != null) {
                // The first failing validator ends the check, so a field reports at most one error
                // and later validators do not run.
                return(tempValidationError);
            }
        }
        return null;
    }
    
    /**
     * The verifyValidationType tests to see if the passed in validation type can be validated. A validation type is the set: (built-in supported types + "custom").
     * @param type The non-null validation "type".
     * @return true if resolvable; false if not.
     */
    public static boolean verifyValidationType(final String type) {
        // This match is case-sensitive; any other type is valid only if it names a built-in entry.
        if (type.equals("custom")) {
            return true;
        }
        return (acquireBuiltinValidator(type) != null);
    }
}
