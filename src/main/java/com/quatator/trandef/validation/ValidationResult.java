package com.quatator.trandef.validation;

import com.quatator.data.DataEntityIdentity;
import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.DataContainer;
import com.quatator.data.containers.PageDataContainer;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.RosterPageElement;
import com.quatator.policysummary.changemanagement.FieldLevelChangeDetail;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.utils.TypeStringAssociation;

/**
 * This wrapper provides a single consolidated view of a validation issue, it is meant to contain all pertinent
 * information regarding an error condition discovered by the system.
 */
public final class ValidationResult implements Comparable<ValidationResult> {

	/** 
	 * Cached apostrophe-comma-space String
	 */
	private static final String APOSTROPHE_COMMA_SPACE = "', ";
	
	/** 
	 * constant used to identify the type of validation error for this instance.
	 */
	public static final int VALIDATION_CATEGORY_ENTITY_MISSING_AND_REQUIRED = 1;

	/** 
	 * constant used to identify the type of validation error for this instance.
	 */
	public static final int VALIDATION_CATEGORY_ENTITY_PRESENT_BUT_INCORRECT = 2;

	/**
	 * Mapping of "int" enumerated types to string descriptions
	 */
	private static final TypeStringAssociation[] TXLATE_VALIDATION_CATEGORY = {
			new TypeStringAssociation(VALIDATION_CATEGORY_ENTITY_MISSING_AND_REQUIRED,
					"VALIDATION_CATEGORY_ENTITY_MISSING_AND_REQUIRED"),
			new TypeStringAssociation(VALIDATION_CATEGORY_ENTITY_PRESENT_BUT_INCORRECT,
					"VALIDATION_CATEGORY_ENTITY_PRESENT_BUT_INCORRECT") };

	/**
	 * Description associated with this instance.
	 */
	private String validationMessageText;

	/**
	 * Holds category type for this instance.
	 */
	private int validationCategory;

	/**
	 * Holds the identity (entity key and roster path) of the item with the issue.
	 */
	private DataEntityIdentity entityId = new DataEntityIdentity();
	
	/** 
	 * The data container with the problem.
	 * This may be an {@link AggregateDataContainer} or it may be a {@link PageDataContainer}.
	 */
	private DataContainer dataContainerWithIssue;

	/**
	 * Holds the page validator that generated this instance.
	 */
	private IPageDataValidator originPageValidator;
	
	/**
	 * The rule id, if any , associated with this result
	 */
	private String ruleId;
	
	/**
	 * The parent to this instance.
	 */
	private ValidationResults parent;

	/**
	 * This is an 'instance level' only override to the "hopeless" status of the item. 
	 * This allows for a fatal (hopeless) knock out condition.
	 */
	private boolean knockOutIssue = false;
	
	/**
	 * This public constructor will create a new instance and populate it with the data supplied. 
	 * 
	 * @param entityKey
	 *            - a key to identify the item with the issue.
	 * @param validationCategory
	 *            - A reason code that identifies a category of validation error type.
	 * @param validationMessageText
	 *            - A description associated with this instance.
	 * @param ruleId
	 *            - the rule id associated with this result
	 * @param dataContainerWithIssue
	 *            - the data container with the issue.
	 * @param originPageValidator
	 *            - the page validator that generated this instance.
	 * @param parent
	 *            - associated with this instance.
	 */
	public ValidationResult(CompoundKey entityKey, int validationCategory, String validationMessageText, String ruleId, DataContainer dataContainerWithIssue, IPageDataValidator originPageValidator, ValidationResults parent) {
		this.validationMessageText = validationMessageText;
		this.validationCategory = validationCategory;
		this.entityId.setEntityKey(entityKey);
		
		// The setter is used instead of a plain assignment so that an aggregate container also
		// fills in the roster path of the entity identity.
		this.setDataContainerWithIssue(dataContainerWithIssue);
		
		this.originPageValidator = originPageValidator;
		this.ruleId = ruleId;
		this.parent = parent;
	}
	
	/**
	 * Returns the data container with the issue.
	 * 
	 * @return DataContainer - the data container with the issue.
	 */
	public DataContainer getDataContainerWithIssue() {
		return this.dataContainerWithIssue;
	}
	
	/**
	 * Returns the page validator that generated this instance.
	 * 
	 * @return IPageDataValidator - the page validator that generated this instance.
	 */
	public IPageDataValidator getOriginPageValidator() {
		return this.originPageValidator;
	}

	/**
	 * Gets the rule id, if any, associated with this instance.
	 * @return String the rule id.
	 */
	public String getRuleId() {
		return this.ruleId;
	}

	/**
	 * Returns a category type associated with this result.
	 * 
	 * @return int - category type associated with this result.
	 */
	public int getValidationCategory() {
		return this.validationCategory;
	}

    /**
     * Returns the description associated with this instance.
     * 
     * @return String - description associated with this instance.
     */
    public String getValidationMessageText() {
        return this.validationMessageText;
    }

    /**
     * This method returns a String associated with the validation category passed in.
     * 
     * @param validationCategory
     *            the enumerated validation category
     * @return String - associated with the validation category passed in or the none found message.
     */
    public static String translateValidationCategory(int validationCategory) {
        // Only categories 1 and 2 have entries. Any other value gets the no-match text from the
        // association table.
        return TypeStringAssociation.getDescription(TXLATE_VALIDATION_CATEGORY, validationCategory);
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
		StringBuilder stateAsString = new StringBuilder();
		
		stateAsString.append("field key: '" + this.entityId + APOSTROPHE_COMMA_SPACE);
		stateAsString.append("validation category: '");
		stateAsString.append(ValidationResult.translateValidationCategory(this.validationCategory));
		stateAsString.append(APOSTROPHE_COMMA_SPACE);
		stateAsString.append("error msg: '" + this.validationMessageText + APOSTROPHE_COMMA_SPACE);
		stateAsString.append("isKnockOutIssue: '" + this.isKnockOutIssue() + APOSTROPHE_COMMA_SPACE);
		stateAsString.append("isHopeless: '" + this.isHopeless() + APOSTROPHE_COMMA_SPACE);
		stateAsString.append("rule id: '" + this.ruleId + "'");
		
		// Building this text resolves the related page through the data container and reads live
		// element values, so the output reflects the page's current state.
		ITransactionEntity errorPageEntity = this.getRelatedPageEntity();
		if ( errorPageEntity == null ) {
			return stateAsString.toString();
		}
		stateAsString.append("\t");
		stateAsString.append("\t");
		stateAsString.append(", page entity type: ");
		stateAsString.append(errorPageEntity.getEntityType().name());
		stateAsString.append(", page entity compound key: '");
		stateAsString.append(errorPageEntity.getKey());
		stateAsString.append("', page entity title: '");
		stateAsString.append(errorPageEntity.getTitle());
		stateAsString.append("'");
		
		if ( this.appliesToFieldElement() ) {
			BaseElement errorField = this.getRelatedFieldElement();
			stateAsString.append(", value: '");
			stateAsString.append(errorField.getValue());
			stateAsString.append("', original value: '");
			stateAsString.append(errorField.getOriginalValue());
			stateAsString.append("'");
		}
		return stateAsString.toString();
    }

	/**
	 * Tells you if this validation result really goes to a field level, and not
	 * to a page, or page element
	 * 
	 * @return boolean true if it goes to the field level
	 */
	public boolean appliesToFieldElement() {
		// The key's depth decides the level: 2 sub keys means page, 3 means page element, 4 means
		// field. Any other count matches none of the three.
		return this.entityId.getEntityKey().numSubKeys() == 4;
	}

	/**
	 * Tells you if this validation result really goes to a page element, 
	 * and not to a field, or the page itself.
	 * 
	 * @return boolean true if it goes to the page Element level, false if not.
	 */
	public boolean appliesToPageElement() {
		return this.entityId.getEntityKey().numSubKeys() == 3;
	}
	
	/**
	 * Tells you if this validation result really goes to a page, and not to a 
	 * page element, or a field level.
	 * 
	 * @return boolean true if it goes to the page level, false if not.
	 */
	public boolean appliesToPage() {
		return this.entityId.getEntityKey().numSubKeys() == 2;
	}

	/**
	 * Sets the data container with the issue.
	 * 
	 * This may be an {@link AggregateDataContainer} or it may be a {@link PageDataContainer}.
	 * 
	 * @param dataContainerWithIssue
	 */
	public void setDataContainerWithIssue(DataContainer dataContainerWithIssue) {
		this.dataContainerWithIssue = dataContainerWithIssue;
		
		// Only an aggregate container supplies a roster path. For any other container, the
		// identity keeps whatever roster path it already had, including one from an earlier call.
		if ( dataContainerWithIssue instanceof AggregateDataContainer ) {
			this.entityId.setEntityRosterPath(((AggregateDataContainer) dataContainerWithIssue).getRosterPath());
		}
	}
	
	/**
	 * Returns a Field Element associated with this instance, and the related Page.
	 * 
	 * Returns null if there is no Field Element.
	 * 
	 * @return {@link BaseElement} related to this validation result
	 */
	public BaseElement getRelatedFieldElement() {
		Page relatedPage = getRelatedPage();
		String key = this.entityId.getEntityKey().getFieldElementId();
		
		// The lookup tries the unique id first and then the field name, so a key holding either
		// form resolves.
		BaseElement fieldElement = relatedPage.getBaseElement(key);
		if ( fieldElement == null ) {
			fieldElement = relatedPage.getFieldByName(key);
		}
		return fieldElement;
	}

	/**
	 * Returns a Page Element associated with this instance, and the related Page. 
	 * 
	 * Returns null if there is no Page Element.
	 * @return {@link BasePageElement} related to this validation result
	 */
	public BasePageElement getRelatedPageElement() {
		String resultsPageElementId = this.entityId.getEntityKey().getPageElementId();

		BasePageElement bpe = getRelatedPage().getPageElementByUniqueId(resultsPageElementId);
		// When the page has no element with that unique id, the roster page element of a page data
		// container is returned if its unique id equals the key's page element id.
		if ( bpe == null && this.dataContainerWithIssue instanceof PageDataContainer ) {
			RosterPageElement rpe = ((PageDataContainer) this.dataContainerWithIssue).getRosterPageElement();
			if ( rpe != null ) {
				String uniqueIdTest = rpe.getUniqueId();
				if ( uniqueIdTest != null && uniqueIdTest.equals(resultsPageElementId)) {
					return rpe;
				}
			}
		}
		
		return bpe;
	}
	
	/**
	 * Returns the Page associated with this instance.
	 * 
	 * @return Page - Page associated with this instance.
	 */
	public Page getRelatedPage() {
		return this.dataContainerWithIssue.getPage();
	}

	/**
	 * Fetch the related page entity.
	 * 
	 * @return the related PageEntity -- might be {@link BaseElement},
	 *         {@link BasePageElement}, or the {@link Page}
	 */
	public ITransactionEntity getRelatedPageEntity() {

		// Levels are checked from the deepest down. Anything that is neither a field nor a page
		// element resolves to the page, including unexpected key depths.
		if (appliesToFieldElement()) {
			return getRelatedFieldElement();
		}
		if (appliesToPageElement()) {
			return getRelatedPageElement();
		}
		return this.getRelatedPage();
	}
	
	/**
	 * @return Returns the parent.
	 */
	public ValidationResults getParent() {
		return this.parent;
	}
	
	/**
	 * @return the {@link DataEntityIdentity} for this ValidationResult
	 */
	public DataEntityIdentity getEntityId() {
		return this.entityId;
	}

	/**
	 * Is this {@link ValidationResult} affected by the fieldLevelChangeDetail
	 * 
	 * @param fieldLevelChangeDetail {@link FieldLevelChangeDetail} the field level change detail
	 * 
	 * @return true if the field level change affects this result, false if not
	 */
	public boolean appliesTo(FieldLevelChangeDetail fieldLevelChangeDetail) {
		return this.entityId.matches(fieldLevelChangeDetail);
	}
	
	/**
	 * Depending on whether this is a field or page element, we base our check on the hopeless status of that entity.
	 * 
	 * However, a knock out override on this instance is respected first and foremost.
	 * 
	 * @return if the associated field or page element is hopeless for the current result.
	 */
	public boolean isHopeless() {
		
		// instance level override is a direct result
		if ( isKnockOutIssue() ) {
			// knockOutIssue is true here, so a knock out result is always hopeless whatever the
			// element reports.
			return this.knockOutIssue;
		}
		
		// otherwise defer to the underlying item's knowledge and analysis
		if (appliesToFieldElement()) {
			BaseElement baseElement = getRelatedFieldElement();
			return baseElement != null && baseElement.isHopeless();
		}
		
		if ( appliesToPageElement() ) {
			BasePageElement basePageElement = getRelatedPageElement();
			return basePageElement != null && basePageElement.isHopeless();
		}
		
		// Page-level results count as hopeless only through the knock out override above.
		return false;
	}
	
	/**
	 * Tells you if this result is a knock out issue.
	 * 
	 * @return the status of the knockOutIssue
	 */
	public boolean isKnockOutIssue() {
		return this.knockOutIssue;
	}

	/**
	 * @param knockOutIssue  = true if it's a knock out issue
	 */
	public void setKnockOutIssue(boolean knockOutIssue) {
		this.knockOutIssue = knockOutIssue;
	}	
	
	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(ValidationResult compareTo) {
		// Ordering is by identity, then category, then rule id, then message text. An empty (or
		// null) rule id or text comes before any non-empty one. Example: same identity and
		// category with rule ids "" and "R1" orders the "" result first.
		int diff = this.entityId.compareTo(compareTo.entityId);
		if ( diff == 0 ) {
			diff = this.validationCategory - compareTo.validationCategory;
			if ( diff == 0 ){
				if ( ! BaseValidator.checkIsEmpty(this.ruleId) && ! BaseValidator.checkIsEmpty(compareTo.ruleId) ) {
					diff = this.ruleId.compareTo(compareTo.ruleId);
				} else {
					diff = Boolean.compare( ! BaseValidator.checkIsEmpty(this.ruleId), ! BaseValidator.checkIsEmpty(compareTo.ruleId) );
				}
				if ( diff == 0 ) {
					if ( ! BaseValidator.checkIsEmpty(this.validationMessageText) && ! BaseValidator.checkIsEmpty(compareTo.validationMessageText) ) {
						diff = this.validationMessageText.compareTo(compareTo.validationMessageText);
					} else {
						diff = Boolean.compare( ! BaseValidator.checkIsEmpty(this.validationMessageText), ! BaseValidator.checkIsEmpty(compareTo.validationMessageText) );
					}
				}
			}
		}
		return diff;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if ( obj instanceof ValidationResult ) {
			// Equality follows compareTo, so two distinct objects with the same identity,
			// category, rule id and text are equal.
			return this == obj ? true : compareTo((ValidationResult)obj) == 0;
		} else {
			return false;
		}
	}

	/**
	 * @return the composite hash code for this type
	 */
	@Override
	public int hashCode() {
		// Only the category and the identity feed the hash. Results that differ only in rule id or
		// text share a hash code.
		int hashCode = this.validationCategory;
		if ( this.entityId != null ) {
			hashCode += this.entityId.hashCode();
		}
		return hashCode;
	}	
}
