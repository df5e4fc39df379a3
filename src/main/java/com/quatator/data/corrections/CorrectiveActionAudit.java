package com.quatator.data.corrections;

import com.quatator.data.DataEntityIdentity;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.data.containers.TransactionDataContainer;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.domXML.changemanagement.IdPredicate;
import com.quatator.domXML.changemanagement.ModInfo;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.CorrectionElement;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleProperty;
import com.quatator.pagebuilder.Page;
import com.quatator.policysummary.changemanagement.FieldLevelChangeDetail;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.validation.ValidationResult;
import com.quatator.utils.APDate;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.TypeStringAssociation;
import com.quatator.utils.text.StringUtilities;
import com.quatator.widgets.SpecialFieldHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * An object that is used for capturing information about an attempt to correct a field.
 */
public class CorrectiveActionAudit {

	/**
	 * Constant indicating that a corrective action was applied.
	 */
	public final static int CORRECTIVE_ACTION_APPLIED = 1;

	/**
	 * Constant indicating that a corrective action was not applied.
	 */
	public final static int CORRECTIVE_ACTION_NOT_TAKEN = 0;
	
	/**
	 * Maps the two applied-flag constants to the names printed by toString and
	 * translateCorrectiveActionAppliedFlag.
	 */
	private static final TypeStringAssociation[] TXLATE_CORRECTIVE_ACTION_APPLIED_FLAG_TBL = new TypeStringAssociation[] {
		new TypeStringAssociation(CORRECTIVE_ACTION_APPLIED, "CORRECTIVE_ACTION_APPLIED"), //$NON-NLS-1$
		new TypeStringAssociation(CORRECTIVE_ACTION_NOT_TAKEN, "CORRECTIVE_ACTION_NOT_TAKEN") //$NON-NLS-1$
	};

	/**
	 * The compound key that uniquely identifies the data element that needs correction.
	 * <p>
	 * Guaranteed to be set after construction.
	 */
	private final DataEntityIdentity correctedPageEntityId;

	/**
	 * The value of the field at correction time.
	 */
	private String previousValue;
	
	/**
	 * The post-correction field value.
	 */
	private String adjustedValue;

	/**
	 * Whether or not previous and adjusted values should be secured from casual viewing.
	 */
	private boolean secureFromDisplay = false;

	/**
	 * Whether or not previous and adjusted values should be encrypted at rest.
	 */
	private boolean encryptAtRest = false;
	
	/**
	 * The XML for a given corrective action.
	 */
	private String correctionElementXML;

	/**
	 * The class name of the {@link IDataValueCorrector} that triggered this audit event.
	 */
	private String classNameOfCorrector;

	/**
	 * The text of the validation error associated with the correction.
	 * <p>
	 * May be null or empty.
	 */
	private String validationMessageText;

	/**
	 * The label associated with a given entity's correction.
	 * <p>
	 * May be null or empty.
	 */
	private String entityLabel;
	
	/**
	 * The category of corrective action.
	 */
	private int validationCategory;
	
	/**
	 * The date and time of the corrective action.
	 * <p>
	 * Set when the audit is constructed.
	 */
	private APDate correctionTime;
	
	/**
	 * Flag indicating whether the corrective action was applied.
	 */
	private int correctiveActionAppliedFlag;
	
	/**
	 * The message issued to the user when a corrective action is applied.
	 */
	private String correctionMessage;
	
	/**
	 * ResourceBundle locale property for the default correction message id.
	 * 
	 * @see ILocaleConstants
	 */
	private static final ResourceBundleProperty DEFAULT_CORRECTION_MSG_ID = 
		new ResourceBundleProperty(ILocaleConstants.VALIDATION_INFO_BUNDLE, 
			"message.Correction.Default.ValueAdjusted"); //$NON-NLS-1$

	/**
	 * Default constructor. 
	 */
	public CorrectiveActionAudit() {
		// An empty identity keeps correctedPageEntityId non-null, so the key and roster path
		// setters always have an object to write into.
		this.correctedPageEntityId = new DataEntityIdentity();
	}

	/**
	 * Standard constructor.
	 * @param correctedPageEntityKey
	 *            See {@link #correctedPageEntityId}.
	 * @param previousValue See {@link #previousValue}.
	 * @param adjustedValue See {@link #adjustedValue}.
	 * @param correctionElement See {@link #correctionElementXML}.
	 * @param dataValueCorrector See {@link #classNameOfCorrector}.
	 * @param aggregateDataContainer Supplies the roster path of {@link #correctedPageEntityId}.
	 * @param relatedValidationResult See {@link #validationCategory} and {@link #validationMessageText}.
	 * @param correctiveActionAppliedFlag See {@link #correctiveActionAppliedFlag}.
	 */
	public CorrectiveActionAudit(CompoundKey correctedPageEntityKey,
			String previousValue, 
			String adjustedValue,
			CorrectionElement correctionElement, 
			IDataValueCorrector dataValueCorrector,
			AggregateDataContainer aggregateDataContainer,
			ValidationResult relatedValidationResult,
			int correctiveActionAppliedFlag) {
		// aggregateDataContainer is dereferenced here and must not be null, even though the other
		// reference arguments may be.
		this.correctedPageEntityId = new DataEntityIdentity(correctedPageEntityKey, 
			aggregateDataContainer.getRosterPath());
		this.previousValue = previousValue;
		this.adjustedValue = adjustedValue;
		// Without a validation result, the category stays 0 and the message text and entity label
		// stay null.
		if (null != relatedValidationResult) {
			this.validationCategory = relatedValidationResult.getValidationCategory();
			this.validationMessageText = relatedValidationResult.getValidationMessageText();
			// When a validation result is given, its related page entity must be non-null, because
			// its title is read directly.
			final ITransactionEntity pageEntity = relatedValidationResult.getRelatedPageEntity();
			this.entityLabel = pageEntity.getTitle();
		}
		// The timestamp records when the audit object was built.
		this.correctionTime = new APDate();
		this.correctiveActionAppliedFlag = correctiveActionAppliedFlag;
		// Without a correction element, both the XML and the message stay null. The default
		// message is only substituted when an element is present.
		if (null != correctionElement) {
			final Element jdomElement = correctionElement.getCorrectionXMLElement();
			final ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
			final XMLOutputter xmlOutputter = new XMLOutputter();
			try {
				// The output goes to an in-memory stream. Any IOException is rethrown unchecked so
				// the constructor declares no checked exception.
				xmlOutputter.output(jdomElement, byteArrayOS);
			} catch (IOException ioEx) {
				throw new IllegalStateException(ioEx);
			}
			// ByteArrayOutputStream.toString() decodes with the platform default charset.
			this.correctionElementXML = byteArrayOS.toString();
			this.correctionMessage = correctionElement.getMessage();
			// A null, empty or whitespace-only message from the element is replaced by the
			// localized default correction message.
			if(StringUtilities.isEmptyOnTrim(this.correctionMessage)) {
				this.correctionMessage = 
					ResourceBundleManager.get().getString(DEFAULT_CORRECTION_MSG_ID, ""); //$NON-NLS-1$
			}
		}
		if (null != dataValueCorrector) {
			// Class.toString() prefixes the name, so this stores for example "class
			// com.quatator.data.corrections.DeleteFieldCorrector" rather than the bare class
			// name.
			this.classNameOfCorrector = dataValueCorrector.getClass().toString();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Null fields are appended as the text "null".
		final StringBuilder stateAsString = new StringBuilder();
		stateAsString.append("Corrective action audit for entity: '"); //$NON-NLS-1$
		stateAsString.append(this.correctedPageEntityId.getEntityKey());
		stateAsString.append("', corrective action applied flag ='"); //$NON-NLS-1$
		stateAsString.append(translateCorrectiveActionAppliedFlag(this.correctiveActionAppliedFlag));
		stateAsString.append("', label ='"); //$NON-NLS-1$
		stateAsString.append(entityLabel);
		stateAsString.append("', previous value='"); //$NON-NLS-1$
		stateAsString.append(previousValue);
		stateAsString.append("', adjusted value='"); //$NON-NLS-1$
		stateAsString.append(adjustedValue);
		stateAsString.append("', related correction configuration='"); //$NON-NLS-1$
		stateAsString.append(correctionElementXML);
		stateAsString.append("', data value adjustor class name='"); //$NON-NLS-1$
		stateAsString.append(classNameOfCorrector);
		stateAsString.append("', roster path='"); //$NON-NLS-1$
		stateAsString.append(this.correctedPageEntityId.getEntityRosterPath());
		stateAsString.append("', validation error text='"); //$NON-NLS-1$
		stateAsString.append(validationMessageText);
		stateAsString.append("', validation category='"); //$NON-NLS-1$
		stateAsString.append(ValidationResult.translateValidationCategory(validationCategory));
		stateAsString.append("'"); //$NON-NLS-1$
		return stateAsString.toString();
	}

	/**
	 * @return See {@link #adjustedValue}.
	 */
	public String getAdjustedValue() {
		return adjustedValue;
	}

	/**
	 * @param adjustedValue See {@link #adjustedValue}.
	 */
	public void setAdjustedValue(String adjustedValue) {
		this.adjustedValue = adjustedValue;
	}

	/**
	 * @return See {@link #classNameOfCorrector}.
	 */
	public String getClassNameOfCorrector() {
		return classNameOfCorrector;
	}

	/**
	 * @param classNameOfCorrector See {@link #classNameOfCorrector}.
	 */
	public void setClassNameOfCorrector(String classNameOfCorrector) {
		this.classNameOfCorrector = classNameOfCorrector;
	}
	
	/**
	 * @return See {@link #correctedPageEntityId.entityKey}.
	 */
	public CompoundKey getCorrectedPageEntityKey() {
		return this.correctedPageEntityId.getEntityKey();
	}

	/**
	 * @param correctedPageEntityKey See {@link #correctedPageEntityId.entityKey}.
	 */
	public void setCorrectedPageEntityKey(CompoundKey correctedPageEntityKey) {
		// This mutates the shared identity object in place. Anyone holding the reference from
		// getCorrectedPageEntityId sees the change.
		this.correctedPageEntityId.setEntityKey(correctedPageEntityKey);
	}

	/**
	 * @return See {@link #correctionElementXML}.
	 */
	public String getCorrectionElementXML() {
		return correctionElementXML;
	}

	/**
	 * @param correctionElementXML See {@link #correctionElementXML}.
	 */
	public void setCorrectionElementXML(String correctionElementXML) {
		this.correctionElementXML = correctionElementXML;
	}

	/**
	 * @return See {@link #entityLabel}.
	 */
	public String getEntityLabel() {
		return entityLabel;
	}

	/**
	 * @param entityLabel See {@link #entityLabel}.
	 */
	public void setEntityLabel(String entityLabel) {
		this.entityLabel = entityLabel;
	}

	/**
	 * @return See {@link #previousValue}.
	 */
	public String getPreviousValue() {
		return previousValue;
	}

	/**
	 * @param previousValue See {@link #previousValue}.
	 */
	public void setPreviousValue(String previousValue) {
		this.previousValue = previousValue;
	}

	/**
	 * @return See {@link #secureFromDisplay}.
	 */
	public boolean shouldSecureFromDisplay() {
		return secureFromDisplay;
	}

	/**
	 * @param secureFromDisplay See {@link #secureFromDisplay}.
	 */
	public void setSecureFromDisplay(boolean secureFromDisplay) {
		this.secureFromDisplay = secureFromDisplay;
	}

	/**
	 * @return See {@link #encryptAtRest}.
	 */
	public boolean shouldEncryptAtRest() {
		return encryptAtRest;
	}

	/**
	 * @param encryptAtRest See {@link #encryptAtRest}.
	 */
	public void setEncryptAtRest(boolean encryptAtRest) {
		this.encryptAtRest = encryptAtRest;
	}
	
	/**
	 * @return The value of {@link #correctedPageEntityId.entityRosterPath}.
	 */
	public String getRosterPath() {
		return this.correctedPageEntityId.getEntityRosterPath();
	}

	/**
	 * @param rosterPath See {@link #correctedPageEntityId.entityRosterPath}.
	 */
	public void setRosterPath(String rosterPath) {
		// Like the key setter, this changes the identity object in place rather than replacing it.
		this.correctedPageEntityId.setEntityRosterPath(rosterPath);
	}

	/**
	 * @return the validationCategory See {@link #validationCategory}.
	 */
	public int getValidationCategory() {
		return validationCategory;
	}

	/**
	 * @param validationCategory See {@link #validationCategory}.
	 */
	public void setValidationCategory(int validationCategory) {
		this.validationCategory = validationCategory;
	}

	/**
	 * @return the validationMessageText See {@link #validationMessageText}.
	 */
	public String getValidationMessageText() {
		return validationMessageText;
	}

	/**
	 * @param validationMessageText See {@link #validationMessageText}.
	 */
	public void setValidationMessageText(String validationMessageText) {
		this.validationMessageText = validationMessageText;
	}

	/**
	 * @return See {@link #correctionTime}.
	 */
	public APDate getCorrectionTime() {
		return correctionTime;
	}

	/**
	 * @param correctionTime
	 *            See {@link #correctionTime}.
	 */
	public void setCorrectionTime(APDate correctionTime) {
		this.correctionTime = correctionTime;
	}
	
	/**
	 * @return See {@link #correctiveActionAppliedFlag}.
	 */
	public int getCorrectiveActionAppliedFlag() {
		return correctiveActionAppliedFlag;
	}

	/**
	 * @param correctiveActionAppliedFlag
	 *            See {@link #correctiveActionAppliedFlag}.
	 */
	public void setCorrectiveActionAppliedFlag(int correctiveActionAppliedFlag) {
		this.correctiveActionAppliedFlag = correctiveActionAppliedFlag;
	}

	/**
	 * Translate the corrective action applied flag.
	 * @param correctiveActionAppliedFlag See {@link #correctiveActionAppliedFlag}.
	 * @return A human readable internal code representing the corrective action applied flag.
	 */
	public static String translateCorrectiveActionAppliedFlag(int correctiveActionAppliedFlag) {
		return TypeStringAssociation.getDescription(
			TXLATE_CORRECTIVE_ACTION_APPLIED_FLAG_TBL, 
			correctiveActionAppliedFlag);
	}
	
	/**
	 * @return See {@link #correctionMessage}.
	 */
	public String getCorrectionMessage() {
		return correctionMessage;
	}

	/**
	 * @param correctionMessage
	 *            See {@link #correctionMessage}.
	 */
	public void setCorrectionMessage(String correctionMessage) {
		this.correctionMessage = correctionMessage;
	}

	/*
	 * (non-Javadoc)
	 * @param fieldLevelChangeDetail The change detail to evaluate.
	 * @return True if the corrective action audit applies to the
	 *         {@link FieldLevelChangeDetail}, false if not.
	 */
	public boolean appliesTo(FieldLevelChangeDetail fieldLevelChangeDetail) {
		return this.correctedPageEntityId.matches(fieldLevelChangeDetail);
	}

	/**
	 * @param modInfo
	 *            See {@link ModInfo}.
	 * @param dataSource
	 *            The original transaction data.
	 * @param sourceDataContainer
	 *            The transaction data container that is used to populate the
	 *            view.
	 * @return True if this corrective action audit applies to the supplied
	 *         {@link ModInfo}, false if not.
	 */
	public boolean appliesTo(ModInfo modInfo, APDataCollection dataSource,
		TransactionDataContainer sourceDataContainer) {
		// Only keys with exactly four sub-keys, which resolve down to a single field, can match.
		// Any shorter or longer key returns false.
		final CompoundKey correctedPageEntityKey = 
			this.correctedPageEntityId.getEntityKey();
		// Only keys that go down to the field level are considered
		if (correctedPageEntityKey.numSubKeys() != 4) {
			return false;
		}
		final String pageId = correctedPageEntityKey.getPageId();
		// The page, its data container and the field element are assumed to exist. A missing one
		// fails here rather than returning false.
		final PageDataContainer pdc = 
			sourceDataContainer.findPageDataContainer(pageId);
		final Page page = pdc.getPage();
		final BaseElement baseElement = 
			page.getBaseElement(correctedPageEntityKey.getFieldElementId());
		final String acordId = baseElement.getId();
		// Fields with a view id, and special fields for this data source, never match a ModInfo.
		if (baseElement.getViewId() != null || 
			SpecialFieldHelper.isSpecialField(acordId, 
				dataSource.getName())) {
			return false;
		}
		ElementPathExpression modInfoUpdateXPath = 
			modInfo.getDomainAggregateElementPathExpression();
		// This stays null for non-roster pages and is passed as null to acquireFrom below.
		int[] modInfoIndices = null;
		// For roster pages the ModInfo must sit under the roster's data source and address the
		// same roster row recorded in this audit.
		if (page.isRoster()) {
			// Have to check roster path
			String rosterSource = page.getDataSource();
			ElementPathExpression rosterSourcePath = 
				new ElementPathExpression(rosterSource);
			IdIterator rosterIterator = new IdIterator(rosterSourcePath, 
				dataSource.getName());
			int rosterRepeatingLevels = 
				rosterIterator.numberOfRepeatingLevels();
			String modInfoUpdateSkeleton = 
				modInfoUpdateXPath.getExpressionWithOnlyElementHierarchy();
			// Only the element hierarchy, with predicates stripped, is compared as a prefix of the
			// roster source path.
			if (!modInfoUpdateSkeleton.startsWith(rosterSource)) {
				return false;
			}
			modInfoIndices = dataSource.normalizeXPathExpressionToIdArray(
				modInfoUpdateXPath, 
				null);
			// The ModInfo path can be deeper than the roster. Only the leading indices for the
			// roster's repeating levels are kept, e.g. indices {3,1,0} with 2 repeating levels
			// become {3,1}.
			if (modInfoIndices.length > rosterRepeatingLevels) {
				modInfoIndices = 
					ArrayHelper.truncate(modInfoIndices, rosterRepeatingLevels);
			}
			// The index path is rebuilt in the container's own format so it can be compared as a
			// string with the stored roster path.
			String modInfoRosterIndexPath = 
				sourceDataContainer.getIndexManager().buildXPathExpression(
					rosterSource, 
					modInfoIndices);
			if (!modInfoRosterIndexPath.equals(
				this.correctedPageEntityId.getEntityRosterPath())) {
				return false;
			}
		}
		// Action 1, the add case, only matches audits with no previous value and a non-null
		// adjusted value. Action 2 needs both values present. Every other action never matches.
		int action = modInfo.getActionCode();
		if (action == ModInfo.ADDED) {
			if (previousValue == null && adjustedValue != null) {
				// Okay, keep going...
			} else {
				return false;
			}
		} else if (action == ModInfo.CHANGED) {
			if (previousValue != null && adjustedValue != null) {
				// Okay, keep going...
			} else {
				return false;
			}
		} else { // Any other action does not apply.
			return false;
		}
		// If the field's aggregate cannot be located within the ModInfo's row, there is no match.
		Aggregate aggregateUpdated = new Aggregate();
		if (!aggregateUpdated.acquireFrom(dataSource, acordId, 
			modInfoIndices)) {
			return false;
		}
		ElementPathExpression tdfUpdateXPath = 
			IdPredicate.buildIdPredicateBasedExpression(aggregateUpdated);
		if (tdfUpdateXPath.equals(modInfoUpdateXPath)) {
			return true;
		}
		// For action 2 only an exact path match counts. The looser test below applies to action 1
		// alone.
		if (action == ModInfo.CHANGED) {
			return false;
		}

		// We are in an add situation where the modInfo delta is probably
		// a superset of
		// the aggregate
		// Example: Applicant birthdate, TDF xpath is .../DATE, but ModInfo
		// update path is .../DATE/MonthDayYear

		final int modInfoUpdateElementCount = 
			modInfoUpdateXPath.elementCountInHierarchy();
		// The field's path must be strictly deeper than the ModInfo path for the relaxed
		// comparison to apply.
		if (tdfUpdateXPath.elementCountInHierarchy() <= 
			modInfoUpdateElementCount) {
			// No bizarre nesting, so we are not a match...
			return false;
		}
		// Clear the predicate at the ModInfo element count in tdfUpdateXPath
		tdfUpdateXPath.setSinglePredicateAt(null, 
			null, 
			modInfoUpdateElementCount);
		// Re-test with the expression with the single modified predicate
		if (tdfUpdateXPath.equals(modInfoUpdateXPath)) {
			return true;
		}
		return false;
	}

	/**
	 * @return See {@link #correctedPageEntityId}.
	 */
	public DataEntityIdentity getCorrectedPageEntityId() {
		// Returns the live identity object, not a copy made here.
		return this.correctedPageEntityId;
	}

	/**
	 * @param fieldElementKey The key of the field to check.
	 * @return (True/False) states whether a field has been successfully corrected based on {@link #getCorrectiveActionAppliedFlag()} flag.
	 */
	public boolean isCorrected(CompoundKey fieldElementKey) {
		// Both conditions are needed. An audit for the same key whose action was not taken reports
		// false.
		if ((this.getCorrectiveActionAppliedFlag() == 
			CorrectiveActionAudit.CORRECTIVE_ACTION_APPLIED) &&
			getCorrectedPageEntityKey().equals(fieldElementKey)) {
			return true;
		} else {
			return false;
		}
	}
}
