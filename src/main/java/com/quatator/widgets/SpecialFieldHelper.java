package com.quatator.widgets;

import com.quatator.data.DataManager;
import com.quatator.data.IDataConstants;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.Index;
import com.quatator.domXML.changemanagement.ids.IIdAttributePreserver;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.BasePageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.pagebuilder.PageMerger;
import com.quatator.preconditions.PreConditions;
import com.quatator.shared.APException;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.HTMLDataContainer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Instances of this class aid in the management of related Special Fields
 * 
 * Subclasses declare a group of special fields via {@link #getSpecialFieldInfo()} and establish
 * the relationship between those special fields and some Foreign Aggregate on the DOM via
 * {@link #createForeignAggregateXPath()}.
 * 
 * These functions allow client applications to impose the state of the UI on the DOM
 * ({@link #updateForeignAggregate()}) and to obtain the state of related server-side data for presentation
 * ({@link #setSpecialDisplayFields(Page)}).
 * 
 */
public abstract class SpecialFieldHelper extends BaseHelper {
	
    // the logger assigned to the class
    private static final Logger LOGGER = LoggingManager.getLogger(SpecialFieldHelper.class.getPackage().getName());
	
	/**
	 * Data cleanup at aggregate level.
	 */
	public static final int USE_AGGREGATE_LEVEL_DATACLEANUP = 1;
	
	/**
	 * Data cleanup at field level.
	 */
	public static final int USE_FIELD_LEVEL_DATACLEANUP = 2;
	
	/**
	 * Invoke post aggregate delete processing.
	 */
	public static final int INVOKE_POSTAGGREGATEDELETE = 4;
	
	/**
	 * The FieldInfoEntry inner class associates the field identifier of a screen
	 * rendered special field with the trailing portion of the element path
	 * where its data is stored.
	 */
	protected static final class FieldInfoEntry {
		
		/**
		 * The field identifier of a special field
		 */
		public String screenFieldId;
		
		/**
		 * The XPath formatted trailing portion of an actual data collection
		 * element path.
		 * 
		 */
		public String xPathTrailerElementPath;

		/**
		 * Constructor assigns values for both the {@link #screenFieldId} and the
		 * {@link #xPathTrailerElementPath}.
		 */
		public FieldInfoEntry(String screenFieldId, String xPathTrailerElementPath) {
			this.screenFieldId = screenFieldId;
			this.xPathTrailerElementPath = xPathTrailerElementPath;
		}

		/**
		 * Generate a hash code based on the hashcodes of the two string
		 * members.
		 * 
		 */
		@Override
		public int hashCode() {
			// The hash is the sum of the members' hashes, and a null member adds 0. Equal entries
			// always produce equal hashes.
			int hashCode = 0;
			if (screenFieldId != null) {
				hashCode = screenFieldId.hashCode();
			}
			if (xPathTrailerElementPath != null) {
				hashCode += xPathTrailerElementPath.hashCode();
			}
			return hashCode;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof FieldInfoEntry) {
				FieldInfoEntry compare = (FieldInfoEntry) obj;
				return
					StringUtilities.areEqual(screenFieldId, compare.screenFieldId)	&&
					StringUtilities.areEqual(xPathTrailerElementPath, compare.xPathTrailerElementPath);
			}
			return false;
		}

	}

	/**
	 * This is reset on each setSpecialDisplayFields call. It is used only in the current view (0).
	 */
	private String defaultCurrentValue = "";
	
	/**
	 * This is false by Java default until init or the no-arg constructor assigns it.
	 */
	private boolean supportsOriginalValues;
	
	/** 
	 * The IDPreserver that is set by this helper class.
	 */
	private IIdAttributePreserver idPreserver;
	
	/**
	 * Constructor, delegates to the base-class constructor.
	 */
	public SpecialFieldHelper(DataManager dataManager, HTMLDataContainer htmlDataContainer) 
		throws APException {
		super(dataManager, htmlDataContainer);
		// init runs twice on this path. The first run comes through the base constructor, before
		// this class's field initializers; the second comes here, after them.
		init(dataManager, htmlDataContainer);
	}
	
	/**
	 * No args constructor.
	 * 
	 */
	public SpecialFieldHelper() {
		// This stays true until init is called and re-evaluates it from the data.
		supportsOriginalValues = true;
	}

	@Override
	public void init(DataManager dataManagerIn, HTMLDataContainer htmlDataContainerIn) throws APException {
		super.init(dataManagerIn, htmlDataContainerIn);
		
		// Without an ORIGINAL document there is nothing to display as an original value.
		if (!apData.hasOriginalDocument()) {
			supportsOriginalValues = false;
		} else 	if (this.dataManager != null) {
			// Preconditions, when present, decide before control data. Upload writer mode disables
			// original values.
			PreConditions pc = this.dataManager.getPreConditions();
			if (pc != null) {
				supportsOriginalValues = 	!pc.isInUploadWriterMode();
			} else {
				ControlData controlData = this.dataManager.getControlData();
				if (controlData != null && controlData.isKeyPresent("METHOD")) {
					// In this branch original values are disabled only when METHOD is exactly
					// "UPLOAD". equals is case-sensitive.
					supportsOriginalValues = !controlData.getStringValue("METHOD").equals("UPLOAD");
				} else {
					supportsOriginalValues = true;
				}
			}
		} else {
			supportsOriginalValues = true;
		}
	}
	
	/**
	 * Sets the current values and, if <code>apData</code> holds a valid <code>ORIGINAL</code> DOM, the original values
	 * of the special display fields. <code>setSpecialDisplayFields</code> should be called from <code>BaseDataManager.beforeDisplay</code>.
	 * @param page the current page
	 * @throws APException
	 */
	public void setSpecialDisplayFields(Page page) 
		throws APException {
		setSpecialDisplayFields(page, IDataConstants.DEFAULT_VALUES_ONLY_DISPLAY_INITIALIZATION);
	}
	
	/**
	 * Sets the current value and, if <code>apData</code> holds a valid <code>ORIGINAL</code> DOM, the original values
	 * of the special display fields, subject to the value of <code>initializationFlag</code>.
	 * <code>setSpecialDisplayFields</code> should be called from <code>BaseDataManager.beforeDisplay</code>.
	 * @param page the current page
	 * @param initializationFlag the initialization mode; when 3 the default current value is null,
	 *        otherwise it is the empty string
	 * @throws APException
	 */
	public void setSpecialDisplayFields(Page page, int initializationFlag) 
			throws APException {
		
		// Only flag 3 gives a null default; every other value gives the empty string.
		if (initializationFlag == IDataConstants.DATA_VALUES_ONLY_INITIALIZATION) {
			defaultCurrentValue = null;
		} else {
			defaultCurrentValue = "";
		}
		
		List<BasePageElement> contents = page.getPageContent();
		int size = contents.size();
		for (int ix = 0; ix < size; ix++) {
			BasePageElement element = contents.get(ix);
			String type = element.getType();
			// Only top-level fieldset elements are traversed. Special fields placed elsewhere on
			// the page are not populated.
			if ("fieldset".equals(type)) {
				traverseFields(element);
			}
		}
	}	

	/**
	 * Get the set of field ids that are identified as using this special field helper.
	 * @return the sets of special field ids.
	 */
	public Set<String> getSpecialFieldIds() {
		Set<String> supportedFieldIds = new HashSet<String>();
		FieldInfoEntry fields[] = getSpecialFieldInfo();
		for (int ix = 0; ix < fields.length; ix++) {
			supportedFieldIds.add(fields[ix].screenFieldId);
		}
		return supportedFieldIds;
	}
	
	/**
	 * Traverse the fields in the specified PageElement
	 * and update their states.
	 * 
	 * @param pageElement the BasePageElement with the elements to traverse.
	 */
	private void traverseFields(BasePageElement pageElement) {
		
		FieldInfoEntry fieldInfoEntries[] = getSpecialFieldInfo();
		List<BaseElement> contents = pageElement.getContent();
		String xpathToForeignAggregate = createForeignAggregateXPath();
		int size = contents.size();
        // Context transmission is switched on for the loop and switched off after it, which also
        // clears the preserver's context.
        activateTransmissionOfContextToIdPreserver(true);
		for (int ix = 0; ix < size; ix++) {
			BaseElement baseEl = contents.get(ix);
			String fieldId = baseEl.getElementName();
			// Elements without a name cannot match a screenFieldId.
			if (fieldId == null) {
				continue;
			}
			FieldInfoEntry fieldInfoEntry = 
				getSpecialFieldInfo(fieldInfoEntries, fieldId);
			if (fieldInfoEntry == null) {
				continue;
			}
            // Context is set before the value is read, so the preserver sees which field is being
            // populated.
            setContextOnIdPreserver(fieldInfoEntry);
			setSpecialDisplayFieldValue(baseEl, xpathToForeignAggregate, fieldInfoEntry);
			if (supportsOriginalValueDisplay(fieldInfoEntry)) {
				String savedCurrentValue = baseEl.getValue();
				Index lastEntry = indexMgr.getLastEntry();
				// The index view type is saved here and restored in finally.
				int saveViewTypeForIndex = indexMgr.getViewTypeForIndex();
				int [] originalIdArray = null;
				int save = apData.getViewType();
				// Only when the index holds state is it repositioned to its counterpart in the
				// original view.
				if (Index.hasIndexState(lastEntry))	{
					/*
					 * if index is referenced by this manager, get it's
					 * id array in the original view (view type 2)
					 */
					originalIdArray = indexMgr.getCurrentIdArray(lastEntry.getElementPath(), apData, APDataCollection.VIEW_ORIGINAL);
					// When the index has no counterpart in the original view, the field keeps only
					// its current value. Nothing has been switched yet, so there is nothing to
					// restore.
					if (originalIdArray == null) {
						continue;
					}
					// while maping the data from ORIGINAL, switch ViewType to
					// ORIGINAL
					// for aggregate index it means switching to appropriate
					// location at original
					save = apData.changeViewType(APDataCollection.VIEW_ORIGINAL);
					indexMgr.setCurrentIdArray(lastEntry.getElementPath(), originalIdArray, APDataCollection.VIEW_ORIGINAL);
					// The xpath is rebuilt because a subclass may derive it from the index context
					// that was just moved.
					xpathToForeignAggregate = createForeignAggregateXPath();
				}

				// When the index branch above already switched to view 2, this does not fire. It
				// switches only from the current view.
				if (apData.getViewType() == APDataCollection.VIEW_CURRENT) {
					/*
					 * if view type is current, change it to original
					 */
					save = apData.changeViewType(APDataCollection.VIEW_ORIGINAL);
				}

				try {
					// The value is cleared first, so the original-view read starts empty. In view
					// 2 the default is null, so an absent original yields null.
					baseEl.setValue(null);
					setSpecialDisplayFieldValue(baseEl, xpathToForeignAggregate, fieldInfoEntry);
					baseEl.setOriginalValue(baseEl.getValue());
					// setSpecialDisplayFieldValue overwrote the element's value during the
					// original-view read, so the current value is put back.
					baseEl.setValue(savedCurrentValue);
				} finally {
					// The finally block restores the view type even if the original-view read
					// throws.
					apData.changeViewType(save);
					if (originalIdArray != null) {
						// The index goes back to lastEntry's id array and saved view type. The
						// xpath is then rebuilt, so later fields in this fieldset read the current
						// location.
						indexMgr.setCurrentIdArray(lastEntry.getElementPath(), lastEntry.getIdArray(), saveViewTypeForIndex);
						xpathToForeignAggregate = createForeignAggregateXPath();
					}
				}
			}
		}
        activateTransmissionOfContextToIdPreserver(false);
	}

	/**
	 * Returns the {@link SpecialFieldHelper.FieldInfoEntry} associated with
	 * the candidate field identifier from the specified entries.
	 * 
	 * @param specialFieldInfoEntries the entries to search
	 * @param candidate
	 * @return FieldInfoEntry for the special field, or null if not found.
	 */
	protected static FieldInfoEntry getSpecialFieldInfo(FieldInfoEntry[] specialFieldInfoEntries, String candidate) {
		for (int ix = 0; ix < specialFieldInfoEntries.length; ix++) {
			// The first entry with a matching screenFieldId wins. candidate must not be null.
			if (candidate.equals(specialFieldInfoEntries[ix].screenFieldId)) {
				return specialFieldInfoEntries[ix];
			}
		}
		return null;
	}
	
	/**
	 * Indicates whether this special field supports the display
	 * of an original value for the special field.
	 * @param fieldInfoEntry the fieldInfo field for this special
	 * field
	 * @return true if the document support original values.
	 * @see #setSpecialDisplayFields(Page)
	 */
	protected boolean supportsOriginalValueDisplay(FieldInfoEntry fieldInfoEntry) {
		// This is a hook for per-field decisions. The default ignores the entry and applies the
		// document-wide setting.
		return supportsOriginalValues;
	}

	/**
	 * Returns the array of {@link FieldInfoEntry} definitions that
	 * are used to map a subclass' special fields to the data to be managed
	 * on the DOM.
	 * 
	 * @return the entries
	 */
	protected abstract FieldInfoEntry[] getSpecialFieldInfo();
	
	/**
	 * Provides a generic means by which a client application can retrieve the state of the uI for
	 * a particular input widget & at the same time verify that it is truly one of the special fields
	 * & not some other field as the client may have conditionally omitted it or not supported it in the
	 * first place.
	 * 
	 * @param specialFieldBaseElement the currently processing BaseElement
	 * @param defaultValue a string representation of the default value that should be assigned in the event
	 *        that the assocaited DOM value is null.
	 * @return the string representation of the UI state of that particular special field
	 */
	public String readSpecialFieldValue(BaseElement specialFieldBaseElement, String defaultValue) {
		
        String xpathToForeignAggregate = createForeignAggregateXPath();
        FieldInfoEntry fieldInfoEntry = getSpecialFieldInfo(getSpecialFieldInfo(), specialFieldBaseElement.getElementName());
        
        if (fieldInfoEntry != null) {
        	
            String saveDefaultCurrentValue = defaultCurrentValue;
            // The caller's default applies to this single read only; the previous default is put
            // back afterwards.
            defaultCurrentValue = defaultValue;
        	setSpecialDisplayFieldValue(specialFieldBaseElement, xpathToForeignAggregate, fieldInfoEntry);
            defaultCurrentValue = saveDefaultCurrentValue;
            
            return specialFieldBaseElement.getValue();
            
        }
        else {
            // Fields not listed by getSpecialFieldInfo are rejected rather than read.
            throw new IllegalArgumentException("FieldInfoEntry for special field helper class: '" + getClass().getName() + "' was not resolved for special field id: '" + specialFieldBaseElement.getElementName() + "'");
        }
		
	}
	
	
	/**
	 * Sets the value of the special display field from the data at the foreign
	 * aggregate XPath combined with the field's
	 * {@link FieldInfoEntry#xPathTrailerElementPath}. Subclasses may override this.
	 * 
	 * @param baseEl			the process BaseElement
	 * @param xpathToAggregate 	the xpath for the aggregate to process.
	 * @param fieldInfoEntry	the field map entry.
	 */
	protected void setSpecialDisplayFieldValue(BaseElement baseEl, String xpathToAggregate, FieldInfoEntry fieldInfoEntry) {
		
		// A null xpath leaves the element's value untouched.
		if (xpathToAggregate == null) return;
			
		String xPath = xpathToAggregate;
		// An empty trailer means the foreign aggregate itself holds the value. The trailer must
		// not be null.
		if (fieldInfoEntry.xPathTrailerElementPath.length() > 0) {
			xPath = APDOMFactory.constructElementPath(xPath, fieldInfoEntry.xPathTrailerElementPath);
		}
		String value = apData.getFieldValue(xPath, getDefaultValueForDisplay());
		baseEl.setValue(value);
	}
	
	/**
	 * Returns the default field value for display.
	 * @return defaultCurrentValue for the current view (view type 0), null for any other view. 
	 */
	protected String getDefaultValueForDisplay() {
		String value;
		int viewType = apData.getViewType();
		// Outside the current view the default is null, so absent data is not shown as a default.
		if (viewType == APDataCollection.VIEW_CURRENT) {
			value = this.defaultCurrentValue;
		} else {
			value =  null;
		}
		return value;
	}
	
	/**
	 * Create the XPATH for accessing the data you want the
	 * special fields to update.  Note you can do things like
	 * access the index/loop context values as well.
	 * 
	 * If this method returns null, {@link #updateForeignAggregate()}
	 * will not be able to perform it's update to the foreign aggregate.
	 * 
	 * @return the XPATH String to access the data you want to update.
	 */
	protected String createForeignAggregateXPath() {
		// Returning null turns off display, update and delete for this helper.
		return null;

	}
	
	/**
	 * Perform any processing required by the special fields before
	 * an update occurs. The default implementation does nothing.
	 * 
	 * @param dataAccessType the data access type
	 */
	public void prepareForUpdate( int dataAccessType) {
	}

	/**
	 * Performs the update to the foreign aggregate.  The default implementation
	 * update the data at the Foreign Aggregate XPATH.
	 * 
	 * The method ensures the creation of any aggregates specified
	 * in the xPathElementTrailerPath of the field's specified
	 * FieldInfo object. This method also removes the aggregate
	 * specified by the xPathTrailerElementPath if the field's
	 * currentValue is blank.   
	 */
	public void updateForeignAggregate() {

		String xpathToForeignAggregate = createForeignAggregateXPath();
		if (xpathToForeignAggregate == null) {
			return;
		}

		FieldInfoEntry[] fieldInfoEntries = getSpecialFieldInfo();
		for (int ix = 0; ix < fieldInfoEntries.length; ix++) {
			String screenValue = htmlDataContainer.getStringValue(fieldInfoEntries[ix].screenFieldId);
			String path = xpathToForeignAggregate;
			// For example, xpath "X.Y" with trailer "Z" writes to "X.Y.Z".
			if (!BaseValidator.checkIsEmpty(fieldInfoEntries[ix].xPathTrailerElementPath)) {
				path += "." + fieldInfoEntries[ix].xPathTrailerElementPath;
			}
			// A blank screen value removes the element instead of storing an empty value.
			if (!BaseValidator.checkIsEmpty(screenValue)) {
				apData.setFieldValue(path, screenValue);
			}
			else if (apData.exists(path)){
				apData.deleteElement(path);
			}
		}
		
	}
	/**
	 * Deletes the aggregate at the foreign aggregate XPATH,
	 * if it exists.
	 */
	public void deleteForeignAggregate() {
		
		String xpathToForeignAggregate = createForeignAggregateXPath();
		if (xpathToForeignAggregate == null) {
			return;
		}

		// Deleting happens only when the element exists, so a missing aggregate is not an error.
		if (apData.exists(xpathToForeignAggregate)) {
			apData.deleteElement(xpathToForeignAggregate);
		}

	}
	/**
	 * This method is called after an aggregate is deleted from the
	 * current display data context.
	 * 
	 * Typical implementations should call {@link #deleteForeignAggregate()}
	 */
	public void postDeleteAggregate() {
		return;
	}

	/**
	 * Perform any operation required when recovering data to
	 * see the foreign aggregate or one of it's ancestors.
	 * 
	 * @param recoverAggregateXPath the XPATH of the aggregate that is recovering.
	 */
	public void recoverForeignAggregate(ElementPathExpression recoverAggregateXPath) {
		return;
	}
	
	/**
	 * Performs the generic handling of a parent aggregate being recovered, using this helper's
	 * APDataCollection.
	 * 
	 * @param actualRecoveredParentAggregateXPath the XPath of the recovered parent aggregate.
	 * @param intendedRecoverAggregateXPath the XPath of the aggregate intended to be recovered.
	 * @see #onRecoverParentAggregate(APDataCollection, ElementPathExpression, ElementPathExpression)
	 */
	public void onRecoverParentAggregate(ElementPathExpression actualRecoveredParentAggregateXPath, ElementPathExpression intendedRecoverAggregateXPath) {
		
		onRecoverParentAggregate(apData, actualRecoveredParentAggregateXPath, intendedRecoverAggregateXPath);
	}
	
	/**
	 * Performs the generic handling of a parent aggregate being recovered.
	 * 
	 * Only an intended aggregate directly nested within the recovered parent aggregate is supported.
	 * Within the current view, all siblings of the intended aggregate are deleted except those whose
	 * <tt>id</tt> attribute matches the one of the intended aggregate.
	 *    
	 * @param apData a reference to the APDataCollection being targeted for manipulation of the XML.
	 * @param actualRecoveredParentAggregateXPath the XPath of the recovered parent aggregate.
	 * @param intendedRecoverAggregateXPath the XPath of the aggregate intended to be recovered.
	 * @throws IllegalArgumentException if the intended aggregate is not a direct child of the parent,
	 *         or if it is not found in the current document.
	 */
	public static void onRecoverParentAggregate(APDataCollection apData, ElementPathExpression actualRecoveredParentAggregateXPath, ElementPathExpression intendedRecoverAggregateXPath) {
		
		int parentElementCount =   actualRecoveredParentAggregateXPath.elementCountInHierarchy();
		int  childElementCount =   intendedRecoverAggregateXPath      .elementCountInHierarchy();
		int  differenceInElementCount = childElementCount - parentElementCount;
		
		// For example, a parent with 3 levels and a child with 4 give a difference of 1, the only
		// supported case.
		if (differenceInElementCount != 1) {
			
			String errMsg = "Cannot handle recovery action of XML parentage located @ '" +
							actualRecoveredParentAggregateXPath.getExpressionWithAllPredicates() + 
							"' as related to intended aggregate located @ '"              +
							intendedRecoverAggregateXPath.getExpressionWithAllPredicates()   + 
							"'. Only children directly nested within a parent aggregate recovery is supported by base class. " +
							"Difference in XML levels was detected to be " + differenceInElementCount + ". " +
							"Application specific implemntation of onRecoverParentAggregate() is required.";
			
			LOGGER.severe(errMsg);
			throw new IllegalArgumentException(errMsg);
			
		}
		// The aggregate being recovered is a direct child of the recovered parent.
		else {
			
			// Recovery scrubbing works on the current view (0). The caller's view is restored in
			// finally.
			int save = apData.changeViewType(APDataCollection.VIEW_CURRENT);
			try {
				
				// Get the recovered element's id that has been 'reverted' to
				Aggregate aggToRetain = new Aggregate();
				// With a null id array, the predicates inside the expression select the instance.
				if (aggToRetain.acquireFrom(apData, intendedRecoverAggregateXPath.getExpressionWithAllPredicates(), null) == false) {
					
					String errMsg = "Expected aggregate recovered @ '" +
							        intendedRecoverAggregateXPath.getExpressionWithAllPredicates() +
							        "' not found but expected in current document.";
					
					LOGGER.severe(errMsg);
					throw new IllegalArgumentException(errMsg);
					
				}
				
				// retain id for this type
				String retainIdValue = apData.getAttributeText(intendedRecoverAggregateXPath.getExpressionWithAllPredicates(), "id");
				
				// Scrub the datastore of all sibling instances of this particular detail.
				ElementPathExpression childSiblingXPath = new ElementPathExpression(intendedRecoverAggregateXPath.getExpressionWithAllPredicates());
				int rightMostElementNameIndex = childElementCount - 1;
				
				// Get the name of the element that is identified as being the right most entry & reset the predicate expression to remove the index
				String rightMostElementName   = childSiblingXPath.getElementHierarchyIterator(rightMostElementNameIndex).next();
				// Clearing the rightmost predicate makes the expression address every sibling
				// instead of one instance.
				childSiblingXPath.setSinglePredicateAt(null, rightMostElementName, rightMostElementNameIndex);
				
				// remove all entries but entry of relevance.
				int siblingCount = apData.getCount(childSiblingXPath.getExpressionWithAllPredicates());
				int index = 0;
				// index advances only when a sibling is kept. Deleting shifts later siblings down,
				// so the same index is read again. For example, ids a,b,a retaining b: delete a at
				// 0, keep b at 0, delete a at 1.
				while (siblingCount-- > 0) {
					
					String candidateIdValue = apData.getAttributeText(childSiblingXPath.getExpressionWithAllPredicates(), index, "id");
					if (candidateIdValue.equals(retainIdValue)) {
						++index;
					} else {
						apData.deleteElement(childSiblingXPath.getExpressionWithAllPredicates(), index);
					}
					
				}
				
			}
			finally {
				apData.changeViewType(save);
			}
		}
		
	}

	/**
	 * Convenience method to deduce whether passed field ID represents a data field that isn't tied 
	 * to any APDataCollection entity. 
	 * @return <code>true</code> if it does not server as an accessor to any direct elementPath to the APDataCollection, 
	 *         else <code>false</code>
	 */
	public static boolean isSpecialField(final String fieldIdentifier, final String apDataCollectionName)
	{
		// Null or empty identifiers are never special.
		if (StringUtilities.isEmpty(fieldIdentifier)) return false;
	
		APDataCollection.FieldId fieldId = new APDataCollection.FieldId();
		fieldId.parseFieldId(fieldIdentifier);
		// A field is special when its alias element path is not a valid path in the named
		// collection.
		return !APDOMFactory.isValidElementPath(apDataCollectionName, fieldId.getAliasElementPath());
	}

	
	/**
	 * Perform any operation required when recovering data to the 
	 * foreign aggregate or one of it's ancestors.
	 * Return {@code true} if the implementation has handled the data
	 * recovery operation; return {@code false} for the default handling.
	 * @param aggregateToRecover the aggregate that is about to be recovered.
	 * @param recoverAggregateXPath the XPATH of the aggregate that is recovering.
	 * @return returns {@code true} if it has handled the data recovery operation.
	 */
	public boolean handleEntireRecoveryDetails(Aggregate aggregateToRecover, ElementPathExpression recoverAggregateXPath) {
		return false;
	}

	/**
	 * Hash code based on the special field entries, consistent with {@link #equals(Object)}.
	 */
	@Override
	public int hashCode() {
		// The sum ignores order while equals compares in order. Equal helpers still always share a
		// hash.
		int hashCode = 0;
		FieldInfoEntry specialFields[] = getSpecialFieldInfo();
		for (int ix = 0; ix < specialFields.length; ix++) {
			hashCode += specialFields[ix].hashCode();
		}
		return hashCode;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SpecialFieldHelper) {
			SpecialFieldHelper compare = (SpecialFieldHelper) obj;
			FieldInfoEntry specialFields[] = getSpecialFieldInfo();
			FieldInfoEntry compareSpecialFields[] = compare.getSpecialFieldInfo();
			// Equality depends only on the entries in order. The helper class itself is not
			// compared.
			if (compareSpecialFields.length != specialFields.length) {
				return false;
			}
			for (int ix = 0; ix < specialFields.length; ix++) {
				if (specialFields[ix].equals(compareSpecialFields[ix]) == false) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the SpecialFieldHelper that handles the specified fieldId
	 * for the SpecialFieldHelper Array, or null if none of the special
	 * field helpers handle the field.
	 * @param fieldId the fieldId of the BaseElement that must be found
	 * to specified special field helper
	 * @param specialFieldHelpers the array of SpecialFieldHelpers to 
	 * process.
	 * @return SpecialFieldHelper for the specified fieldId or null if
	 * it cannot be found.
	 */
	public static SpecialFieldHelper getSpecialFieldHelperForField(
		String fieldId, 
		SpecialFieldHelper[] specialFieldHelpers
	)
	{
		// The first helper in array order that lists the field wins.
		for (int ix = 0; ix < specialFieldHelpers.length; ix++) {
			SpecialFieldHelper sfh = specialFieldHelpers[ix];
			FieldInfoEntry specialFieldInfoEntries[] = sfh.getSpecialFieldInfo();
			if (getSpecialFieldInfo(specialFieldInfoEntries, fieldId) != null) {
				return sfh;
			}
		}
		return null;
	}

	/**
	 * Indicates whether the special field helper supports the ability to cleanup data
	 * when a field is dropped.
	 * 
	 * If this method returns true, the 
	 * {@link #deleteField(BaseElement)} will be
	 * called when the field is dropped after the re-population 
	 * of the recovery data has completed.
	 * 
	 * @return true if the SpecialFieldHelper provides the ability for
	 * field level cleanup (if USE_FIELD_LEVEL_DATACLEANUP is returned)
	 * or false to indicated inability to clean up (the page level or
	 * aggregate deletion (as requested by getDataCleanUpMethod) will be
	 * used depending on the context of the dropped field.
	 *   
	 */
	public boolean supportsFieldLevelCleanup()
	{
		return false;
	}
	
	/**
	 * Called when the dropped field's specialFieldHelper indicates
	 * that it supports field level cleanup of data. Override this method 
	 * to provide additional data clean up behavior.
	 * 
	 * This method is called after {@link SpecialFieldHelper#getDataCleanupMethod} 
	 * and after the re-population of the recovery data has completed.
	 * 
	 * @param droppedField the special field to delete
	 */
	public void deleteField(
		BaseElement droppedField
	)
	{
		LOGGER.warning(
			"If you see this warning message then you need to override the SpecialFieldHelper.deleteField() method");
		
	}
	/**
	 * Determine the desired method of datacleanup when
	 * a special field is dropped.  
	 * 
	 * The PageMerger class will use this method to determine 
	 * what type of data cleanup should be performed between
	 * recovered data and the intended recovery data.
	 * 
	 * If the field supports field level cleanup, the
	 * method checks to see if the field's containing
	 * page is being dropped.
	 *  <ul>
	 *  <li> If the page is also being dropped, 
	 *  {@link SpecialFieldHelper#USE_AGGREGATE_LEVEL_DATACLEANUP} will
	 *  be returned.  
	 *  <li>If not, then {@link SpecialFieldHelper#USE_FIELD_LEVEL_DATACLEANUP} 
	 *  combined with {@link SpecialFieldHelper#INVOKE_POSTAGGREGATEDELETE}
	 *  will be returned.  {@link #deleteField(BaseElement)} will
	 *  be called after re-population of intent recovery data occurs. 
	 *   </ul>
	 *   
	 *  If the field does not support field level cleanup of data,
	 *  {@link SpecialFieldHelper#USE_AGGREGATE_LEVEL_DATACLEANUP} will
	 *  be returned.
	 *  
	 *  To override default behavior (dropped pages only perform data
	 *  cleanup at aggregate level if the field does NOT support field
	 *  level data cleanup), simply make an override that does not call
	 *  {@link SpecialFieldHelper#getDataCleanupMethod} (e.g. just return
	 *  USE_AGGREGATE_LEVEL_DATACLEANUP).
	 *   
	 * 
	 * @param droppedField the dropped BaseElement that is managed
	 * by a special field helper.
	 * @param pageMerger the PageMerger performing the cleanup
	 * @return either {@link #USE_AGGREGATE_LEVEL_DATACLEANUP} 
	 * or {@link #USE_FIELD_LEVEL_DATACLEANUP} combined with {@link #INVOKE_POSTAGGREGATEDELETE}. 
	 * @see #supportsFieldLevelCleanup()
	 * @see PageMerger#fieldDroppedDueToDroppedPage(BaseElement)
	 */
	public int getDataCleanupMethod(
		BaseElement droppedField, 
		PageMerger pageMerger
	)
	{
		// Field-level cleanup applies only when supported and when the field's page is not itself
		// being dropped.
		if (supportsFieldLevelCleanup()
			&&
			(pageMerger.fieldDroppedDueToDroppedPage(droppedField) == false))
		{
			// The flags are bits, so this returns 2 | 4 = 6.
			return USE_FIELD_LEVEL_DATACLEANUP | INVOKE_POSTAGGREGATEDELETE;
		}
		else
		{
			return USE_AGGREGATE_LEVEL_DATACLEANUP;
		}
	}

    /**
     * Instructs this helper whether it should activate use of context to 
     * the Id preserver for managing elements.
     * 
     * @param activate true if the helper should activate context, false if the helper should deactivate context.
     */
    public void activateTransmissionOfContextToIdPreserver(boolean activate) {
        
        if (activate) {
            // The preserver is taken from apData at activation and held until deactivation.
            this.idPreserver = apData.getIdPreserver();
        }
        else {
            if (this.idPreserver != null) {
                // Context is cleared before the preserver reference is released.
                this.idPreserver.setContext(null);
            }
            this.idPreserver = null;
        }
        
        // The container receives the same preserver, or null after deactivation.
        if (htmlDataContainer != null) {
             htmlDataContainer.setIdPreserver(idPreserver);
        }
        
    }


    /**
     * Sets the context on the IIDPreserver for the specified
     * field entry.
     * 
     * @param fieldEntry the field entry to use for setting context.
     */
    protected void setContextOnIdPreserver(FieldInfoEntry fieldEntry) {
        setContextOnIdPreserver(fieldEntry.screenFieldId);
    }
    
    /**
     * Sets the context string on the IIDPreserver for the specified
     * screen field id.
     * 
     * @param screenFieldId the screenFieldId
     */
    protected void setContextOnIdPreserver(String screenFieldId) {
        
        // Only preservers that require context are touched. A null screenFieldId clears the
        // context.
        if (this.idPreserver != null && this.idPreserver.requiresContext()) {
            if (screenFieldId != null) {
                Page page = this.dataManager.getPage();
                // Without a page, the preserver's previous context is left as it was.
                if (page != null) {
                    this.idPreserver.setContext(
                            BaseElement.createIdAttributePreserverContext(page.getId(), screenFieldId));
                }
            }
            else {
                this.idPreserver.setContext(null);
            }
            
        }
        
    }
    
}
