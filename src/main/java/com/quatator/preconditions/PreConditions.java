package com.quatator.preconditions;

import com.quatator.data.DataManager;
import com.quatator.data.IndexManager;
import com.quatator.database.locking.RecordLockStatus;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.APDataCollection.FieldId;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IFieldAccessMonitor;
import com.quatator.domXML.IdIterator;
import com.quatator.domXML.index.IndexStore;
import com.quatator.domXML.view.IView;
import com.quatator.domXML.view.ViewKey;
import com.quatator.domXML.view.ViewRepository;
import com.quatator.domXML.visitor.EmptyAggregateRemover;
import com.quatator.html.elements.BaseElement;
import com.quatator.locale.LocaleStore;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.menu.MenuController;
import com.quatator.security.model.IRoles;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.ISecurityProfileManager;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.Transaction.FieldElement;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.behavior.WhereClause;
import com.quatator.trandef.intrapage.IIntraPageDTRAssistant;
import com.quatator.trandef.intrapage.IntraPageDTRBehaviorManager;
import com.quatator.trandef.intrapage.IntraPageDTRField;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.HotField;
import com.quatator.trandef.provider.TransactionDefinitionProvider;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.ReadWriteMap;
import com.quatator.version.VersionNumber;
import com.quatator.webshared.APSession;
import com.quatator.webshared.ControlData;
import com.quatator.webshared.IWebsharedConstants;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.xpath.XPathException;
import com.quatator.xpath.XPathExpression;
import com.quatator.xpath.XPathVariables;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jdom2.Element;

/**
 * The precondition manager maintains the APDOM instance representing
 * precondition data and performs reads and writes to the data on-behalf
 * of stakeholder interested in accessing precondition data. In
 * most cases this class doubles as a local work data cache.
 */
public class PreConditions implements Cloneable, IFieldAccessMonitor {

	private static final Logger LOGGER = LoggingManager.getLogger(PreConditions.class.getPackage().getName());

	protected static final ISecurityProfileManager SECURITY_PROFILE_MANAGER = SecurityProfileManager.get();

	/**
	 * a static collection of built-in precondition field names.
	 */
	private static final Set<String> BUILTIN_PRECONDITIONS = new HashSet<String>();

	/**
	 * BUILTIN_PRECONDITIONS is declared above these constants on purpose: static initializers run
	 * in textual order, and moving the set below them would make registerBuiltinPreCondition throw
	 * a NullPointerException during class loading.
	 */
	public static final String BUILTIN_PRECONDITION_USER_ID = registerBuiltinPreCondition("UserId");

	public static final String BUILTIN_PRECONDITION_IN_ROSTER_EDIT_MODE = registerBuiltinPreCondition(
			"inRosterEditMode");

	public static final String BUILTIN_PRECONDITION_IN_IPDTR_MODE = registerBuiltinPreCondition("inIPDTRMode");

	public static final String BUILTIN_PRECONDITION_IS_CURRENT_PAGE_VISITED = registerBuiltinPreCondition(
			"isCurrentPageVisited");

	public static final String BUILTIN_PRECONDITION_IN_UPLOADWRITER_MODE = registerBuiltinPreCondition(
			"inUploadWriterMode");

	public static final String BUILTIN_PRECONDITION_IN_UPLOADWRITER_OPERATION_TYPE = registerBuiltinPreCondition(
			"uploadWriterOperationType");

	public static final String BUILTIN_PRECONDITION_IN_PREVALIDATION_MODE = registerBuiltinPreCondition(
			"inPreValidationMode");

	public static final String BUILTIN_PRECONDITION_IS_USER_IN_ROLE = registerBuiltinPreCondition("isUserInRole");

	public static final String BUILTIN_PRECONDITION_HAS_PERMISSION = registerBuiltinPreCondition("hasPermission");

	public static final String BUILTIN_RECORD_LOCK_STATUS = registerBuiltinPreCondition("recordLockStatus");

	public static final String BUILTIN_HAS_DATA_CHANGED = registerBuiltinPreCondition("hasDataChanged");

	public static final String BUILTIN_IS_DATA_AVAILABLE = registerBuiltinPreCondition("isDataAvailable");

	public static final String BUILTIN_WORK_ITEM_STATUS_CODE = registerBuiltinPreCondition("statusCode");

	public static final String BUILTIN_LOCALE_LANGUAGE = registerBuiltinPreCondition("locale_language");

	public static final String BUILTIN_LOCALE_COUNTRY = registerBuiltinPreCondition("locale_country");

	public static final String BUILTIN_LOCALE_VARIANT = registerBuiltinPreCondition("locale_variant");

	protected APDataCollection data;

	protected String dataCollectionName;

	/**
	 * The user id associated with this session.
	 */
	protected String userId;

	protected Boolean inRosterEditMode = IWebsharedConstants.FALSE;

	protected Boolean inIPDTRMode = IWebsharedConstants.FALSE;

	protected IndexManager indexManager;

	private Map<String, String> defaultValues = new HashMap<String, String>();

	/**
	 * Constant representing an unknown work item id.
	 */
	public static final int WORKITEMID_UNKNOWN = -1;

	protected ControlData controlData;

	protected Boolean inUploadWriterMode = IWebsharedConstants.FALSE;

	protected String uploadWriterOperationType = "unknown";

	protected boolean defaultInvokeUpdateForPage = false;

	protected String transactionId;

	protected VersionNumber version;

	protected boolean defaultFieldIsIndexBased = false; // By default, a field is NOT assumed to be index based.

	protected Transaction transaction;

	protected boolean engageViews;

	protected ISecurityProfile securityProfile;

	protected Boolean lockedForWrite = IWebsharedConstants.TRUE;

	/**
	 * Shared results for count requests on a single value: ZERO when absent, ONE when present.
	 */
	private static final Double ZERO = Double.valueOf(0);
	private static final Double ONE = Double.valueOf(1);

	/**
	 * The property based precondition identifier.
	 */
	private static final String PROPERTY_BASED_PRECONDITION_ID = "PROPERTY";

	/**
	 * Matches PROPERTY followed by one brace pair with no nested braces, such as
	 * PROPERTY{some.name}.
	 */
	private static final Pattern PROPERTY_BUILTIN_PATTERN = Pattern.compile(PROPERTY_BASED_PRECONDITION_ID + "\\{[^{}]*\\}");

	/**
	 * Cache of external property name to property value mappings.
	 */
	private static final ReadWriteMap<String, String> PROPERTY_BASED_PRECONDITION_CACHE = new ReadWriteMap<String, String>();

	/**
	 * A map of field ids determined to represent repeating aggregates. This
	 * collection is used as a cache thus avoiding having to determine the number of
	 * levels represented by a field id each time a field value access is attempted
	 * against this data instance.
	 */
	private final Map<String, Boolean> repeatingFields = new HashMap<String, Boolean>();

	private final APDate workDate = new APDate();

	private final XPathVariables xPathVariables = new XPathVariables();

	/**
	 * Holds field and XPath results; every write path and every synchronization clears it.
	 */
	private Map<PreConditionsCacheKey, Object> internalCache = new HashMap<>();

	private SynchronizationMode synchronizationMode = SynchronizationMode.SHRED;

	private boolean isTransient;

	/**
	 * An object that facilitates the engagement of the monitor which synchronizes
	 * pre-conditions with DOM data when the synchronization mode is set to
	 * SynchronizationMode.DYNAMIC.
	 *
	 */
	private static final class PreConditionFieldAccessMonitor implements IFieldAccessMonitor {

		private IFieldAccessMonitor previousFieldAccessMonitor;

		private boolean monitorIsActive = true;

		private APDataCollection dataCollectionBeingMonitored;

		private final PreConditions owner;

		/**
		 * Restrict access by allowing creation only via an instance of this container.
		 */
		private PreConditionFieldAccessMonitor(PreConditions owner) {
			this.owner = owner;
		}

		@Override
		public void onRead(APDataCollection dataCollection, FieldId fieldId, Element element, int[] index,
				String value, ElementPathExpression governingElementPath) {

			// Reads of the owner's own data are neither reported to the owner nor passed down the
			// chain.
			if (!dataCollection.equals(owner.data)) {
				owner.onRead(dataCollection, fieldId, element, index, value, governingElementPath);
				if (previousFieldAccessMonitor != null) {
					previousFieldAccessMonitor.onRead(dataCollection, fieldId, element, index, value,
							governingElementPath);
				}
			}
		}

		@Override
		public void onUpdate(APDataCollection dataCollection, FieldId fieldId, Element element, int[] index,
				String value, ElementPathExpression governingElementPath) {

			// Any update, including one to the owner's own data, empties the owner's value cache
			// because cached reads may now be stale.
			owner.clearCache();

			// Only updates to a different collection in DYNAMIC mode are mirrored into the owner's
			// data.
			if (!dataCollection.equals(owner.data)
					&& owner.synchronizationMode.equals(SynchronizationMode.DYNAMIC)) {

				// changeViewType returns the previous view type; -1 marks that no switch was made,
				// so the finally block restores only what was changed.
				int restoreViewType = -1;

				// The owner's data is switched to the source collection's view type so the field
				// id resolves the same way in both collections.
				if (owner.data.getViewType() != dataCollection.getViewType()) {
					restoreViewType = owner.data.changeViewType(dataCollection.getViewType());
				}

				try {
					owner.data.setFieldValue(fieldId, index, value);
				} finally {
					// The view type is restored even when the write fails, so the owner's data is
					// not left in the source's view.
					if (restoreViewType > -1) {
						owner.data.changeViewType(restoreViewType);
					}
				}
			}
			// Unlike onRead, the owner and the chained monitor are told of every update, including
			// updates to the owner's own data and in modes other than DYNAMIC.
			owner.onUpdate(dataCollection, fieldId, element, index, value, governingElementPath);
			if (previousFieldAccessMonitor != null) {
				previousFieldAccessMonitor.onUpdate(dataCollection, fieldId, element, index, value,
						governingElementPath);
			}
		}

		@Override
		public void onDelete(APDataCollection dataCollection, FieldId fieldId, Element element, int[] index) {

			owner.clearCache();
			if (!dataCollection.equals(owner.data)
					&& owner.synchronizationMode.equals(SynchronizationMode.DYNAMIC)) {

				int restoreViewType = -1;

				if (owner.data.getViewType() != dataCollection.getViewType()) {
					restoreViewType = owner.data.changeViewType(dataCollection.getViewType());
				}

				try {
					owner.data.deleteElement(fieldId.getAliasElementPath(), index);
				} finally {
					if (restoreViewType > -1) {
						owner.data.changeViewType(restoreViewType);
					}
				}
			}

			// As with updates, the owner and the chained monitor are told of every delete.
			owner.onDelete(dataCollection, fieldId, element, index);

			if (previousFieldAccessMonitor != null) {
				previousFieldAccessMonitor.onDelete(dataCollection, fieldId, element, index);
			}
		}

		@Override

		public boolean managesIdAttributes() {

			// Id attribute management is left to the monitor this one replaced; with no chained
			// monitor it is declined.
			if (previousFieldAccessMonitor != null) {
				return previousFieldAccessMonitor.managesIdAttributes();
			}
			return false;
		}

		public boolean isActive() {
			return monitorIsActive;
		}

		public void setIsActive(boolean isActive) {
			monitorIsActive = isActive;
		}

		private void install(APDataCollection dataCollection) {

			// Uninstalling first keeps this monitor attached to at most one collection at a time.
			uninstall();

			// setFieldAccessMonitor hands back the monitor it replaces; it is kept so events can
			// be chained to it and so uninstall can put it back.
			previousFieldAccessMonitor = dataCollection.setFieldAccessMonitor(this);

			dataCollectionBeingMonitored = dataCollection;
		}

		private APDataCollection uninstall() {

			// Without a monitored collection recorded, uninstall returns null and changes nothing.
			if (dataCollectionBeingMonitored == null) {
				return null;
			}

			// The previous monitor is restored before the references are cleared; the collection
			// is returned so the caller knows what was detached.
			dataCollectionBeingMonitored.setFieldAccessMonitor(previousFieldAccessMonitor);
			previousFieldAccessMonitor = null;

			APDataCollection dcBeingMonitored = dataCollectionBeingMonitored;
			dataCollectionBeingMonitored = null;

			return dcBeingMonitored;
		}

		private boolean isInstalled() {
			return previousFieldAccessMonitor != null;
		}

		private boolean isMonitoring(APDataCollection dataCollection) {
			return dataCollection.equals(dataCollectionBeingMonitored);
		}

	}

	private PreConditionFieldAccessMonitor monitor = new PreConditionFieldAccessMonitor(this);

	private PreConditions() {
		// Intentionally left blank
	}

	/**
	 * Constructor which creates a precondition data collection of the given name.
	 */
	public PreConditions(String preconditionCollectionName) {

		this.setDataCollectionName(preconditionCollectionName);
		this.data = APDOMFactory.createDataCollection(preconditionCollectionName);
	}

	/**
	 * Constructor.
	 */
	public PreConditions(APDataCollection preConditionDataCollection) {
		this.data = preConditionDataCollection;
		this.setDataCollectionName(this.data.getName());
	}

	/******************************************************************************************
	 ******************************************************************************************
	 * Cloning support
	 ******************************************************************************************
	 ******************************************************************************************/

	/**
	 * Creates a clone of this object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {

		// super.clone copies every field by reference; the assignments below replace the ones that
		// must not be shared. The transaction, index manager, security profile and version stay
		// shared with the original.
		PreConditions result = (PreConditions) super.clone();

		// deep copy the data collection.
		result.data = (APDataCollection) this.getDataCollection().clone();
		result.dataCollectionName = this.dataCollectionName;
		result.userId = this.userId;
		result.inRosterEditMode = this.inRosterEditMode;
		result.inIPDTRMode = this.inIPDTRMode;
		result.indexManager = this.indexManager;
		if (this.controlData != null) {
			// ControlData is copied so changes made through the clone do not reach the original; a
			// null stays null.
			result.controlData = new ControlData(this.controlData);
		}
		result.inUploadWriterMode = this.inUploadWriterMode;
		result.uploadWriterOperationType = this.uploadWriterOperationType;
		result.defaultInvokeUpdateForPage = this.defaultInvokeUpdateForPage;
		result.transactionId = this.transactionId;
		result.transaction = this.transaction;
		result.engageViews = this.engageViews;
		result.securityProfile = this.securityProfile;
		result.lockedForWrite = this.lockedForWrite;
		result.repeatingFields.putAll(this.repeatingFields);
		result.version = this.version;
		// The clone starts with an empty value cache so cached reads are never shared between
		// instances.
		result.internalCache = new HashMap<>();

		// The inherited monitor still names the original as its owner, so the clone gets its own.
		result.monitor = new PreConditionFieldAccessMonitor(result);

		// The new monitor is installed on the clone's own data collection, and only when the
		// original's monitor is installed.
		if (this.monitor.isInstalled()) {
			result.monitor.install(result.data);
		}

		return result;
	}

	private static String registerBuiltinPreCondition(String builtinPreconditionName) {

		BUILTIN_PRECONDITIONS.add(builtinPreconditionName);
		return builtinPreconditionName;
	}

	private static boolean isBuiltinPreCondition(String preConditionName) {

		return BUILTIN_PRECONDITIONS.contains(preConditionName);
	}

	/**
	 * Sets the data collection name.
	 */
	public final void setDataCollectionName(String dataCollectionName) {

		// The first name is only recorded, without touching data; the String constructor relies on
		// this because no collection exists yet when it calls here.
		if (this.dataCollectionName == null) {

			this.dataCollectionName = dataCollectionName;

		} else if (!this.dataCollectionName.equals(dataCollectionName)) {

			// A different name discards the current collection: the replacement is empty and keeps
			// only the work item id and persisted flag. Passing the current name changes nothing.
			this.dataCollectionName = dataCollectionName;

			APDataCollection newDataCollection = APDOMFactory.createDataCollection(this.dataCollectionName);
			newDataCollection.setId(this.data.getId());
			newDataCollection.setIsPersisted(this.data.getIsPersisted());

			this.data = newDataCollection;

		}

	}

	/**
	 * Returns the data collection
	 */
	public APDataCollection getDataCollection() {
		return this.data;
	}

	/**
	 * Replaces the data collection
	 */
	public void setDataCollection(APDataCollection data) {
		this.data = data;
	}

	/**
	 * Returns the work item id of the data collection, or WORKITEMID_UNKNOWN if
	 * there is no data collection.
	 */
	public int getWorkItemId() {
		if (this.data != null) {
			return this.data.getId();
		}

		return WORKITEMID_UNKNOWN;
	}

	/**
	 * Sets the work item id associated with precondition data collection.
	 *
	 * @param workItemId
	 */
	public void setWorkItemId(int workItemId) {
		this.data.setId(workItemId);
	}

	/**
	 * Returns true if there are unsaved changes on the data collection.
	 */
	public boolean isDirty() {
		if (this.data != null) {
			return this.data.isDirty();
		} else {
			return false;
		}
	}

	/**
	 * Returns the PreConditions' userId.
	 */
	public String getUserId() {
		return this.userId;
	}

	/**
	 * Replaces a PreConditions' userId
	 *
	 * @param newUserId
	 *            The new userId.
	 */
	public void setUserId(String newUserId) {
		if (newUserId == null) {
			return;
		}

		String previousUserId = this.getUserId();

		if (previousUserId == null || !previousUserId.equals(newUserId)) {
			this.userId = newUserId;
		}
	}

	/**
	 * Updates the values in the managed data collection based on the work item data
	 * associated with the specified data manager
	 *
	 * @throws APException
	 *             thrown if an error occurs during the transfer of values into the
	 *             preconditions data collection.
	 */
	public void updatePersistableState(int dataAccessType, DataManager dataManager) throws APException {

		// Data access types 4 and 5 leave the precondition data untouched; hasDataChanged also
		// reports false for these two, and for 7.
		if (dataAccessType == IWebsharedConstants.DATA_ACCESS_TYPE_READ || dataAccessType == IWebsharedConstants.DATA_ACCESS_NO_CHANGE) {
			return;
		}

		this.updatePersistableState(dataManager.getAPDataCollection());
	}

	/**
	 * Retrieves the value of a field using the specified view.
	 *
	 * @param dataCollection
	 * @param fieldXPath
	 * @param indices
	 * @param view
	 * @param defaultValue
	 * @return the selected field value
	 * @throws APException
	 */
	public static String getDataCollectionValue(
			final APDataCollection dataCollection,
			final String fieldXPath,
			final int[] indices,
			final IView view,
			final String defaultValue)
			throws APException {

		// A view, when given, handles the read for every path, including SP. paths.
		if (view != null) {
			return view.read(dataCollection, indices, defaultValue, fieldXPath);
		} else {
			// Without a view, paths starting with SP. always yield the default.
			if (!fieldXPath.startsWith("SP.")) {
				return dataCollection.getFieldValue(fieldXPath, indices, defaultValue);
			}
		}

		// Fields prefixed with "SP." are not read from the data collection.
		return defaultValue;
	}

	/**
	 * Deletes a dataCollection entry.
	 */
	private static void deleteDataCollectionValue(final APDataCollection dataCollection, final String preConditionFieldXPath,
			final int[] indices, final IView view) throws APException {

		if (view != null) {
			view.delete(dataCollection, indices, preConditionFieldXPath);

		} else {
			dataCollection.deleteElement(preConditionFieldXPath, indices);
		}

	}

	/**
	 * Sets the value of a field using the specified view.
	 *
	 * @param dataCollection
	 * @param preConditionFieldXPath
	 * @param indices
	 * @param view
	 * @param value
	 * @throws APException
	 */
	private static void setDataCollectionValue(final APDataCollection dataCollection, final String preConditionFieldXPath,
			final int[] indices, final IView view, final String value)
			throws APException {

		if (view != null) {
			view.update(dataCollection, indices, value, preConditionFieldXPath);
		} else {
			dataCollection.setFieldValue(preConditionFieldXPath, indices, value);
		}

	}

	private static void removeDataCollectionValue(final APDataCollection dataCollection, final String preConditionFieldXPath,
			final int[] indices, final IView view) {

		if (view != null) {
			view.delete(dataCollection, indices, preConditionFieldXPath);
		} else {
			FieldId fieldId = APDataCollection.FieldId.acquire(preConditionFieldXPath);

			// Without a view, an attribute path removes only the attribute and an element path
			// removes the element; deleteDataCollectionValue always deletes an element.
			if (fieldId.isAttribute()) {
				// Remove the attribute.
				dataCollection.deleteAttribute(
						fieldId.getAliasElementPath(), indices, fieldId.getAttributeName());
			} else {
				// Remove the element.
				dataCollection.deleteElement(fieldId.getElementPathExpression(), indices);
			}
		}
	}

	/**
	 * This method is used to copy a specified data collection field between the
	 * given product schema and preconditions schema.
	 *
	 * @param acordData
	 *            The work item schema document.
	 * @param preConditionFieldXPath
	 *            The field XPath in the preconditions schema.
	 * @param acordFieldXPath
	 *            The field XPath in the work item schema
	 * @param indices An array of integers which specify the current set of indices for
	 *          the field
	 * @param fieldElement the related field element, used to find an associated view.
	 *
	 * @throws APException
	 *             if a DOM-related error or an unexpected problem occurs during
	 *             execution of this method.
	 */
	protected void copyField(APDataCollection acordData, String preConditionFieldXPath,
			String acordFieldXPath, int[] indices, FieldElement fieldElement) throws APException {

		IView view = this.getRelatedView(fieldElement);

		String acordValue = getDataCollectionValue(acordData, acordFieldXPath, indices, view, null);

		String pcValue = getDataCollectionValue(this.data, preConditionFieldXPath, indices, view, null);

		// Both values absent means there is nothing to transfer.
		if (acordValue == null && pcValue == null) {
			return;
		}

		// A value missing from the work data removes the precondition copy, so removals carry
		// over.
		if (acordValue == null) {

			deleteDataCollectionValue(this.data, preConditionFieldXPath, indices, view);

		} else {

			// The field value from the entity FROM which the copy is being done has a
			// legitimate value.
			// Go ahead and use it.
			setDataCollectionValue(this.data, preConditionFieldXPath, indices, view, acordValue);
		}

	} // End method copyField

	private FieldElement getFieldElement(String preConditionFieldName) {

		return getTransaction().getFieldElement(preConditionFieldName);
	}

	private String getRelatedTDFFieldId(String preConditionFieldName) {

		FieldElement fieldElement = this.getFieldElement(preConditionFieldName);
		if (fieldElement == null) {
			return preConditionFieldName;
		}

		return fieldElement.getFieldId();
	}

	protected IView getRelatedView(FieldElement fieldElement) {

		if (!this.shouldEngageViews()) {
			return null;
		}

		String viewId = null;
		IView view = null;

		if (fieldElement != null) {
			viewId = fieldElement.getViewId();
		}

		if (viewId != null) {
			ViewKey viewKey = BaseElement.normalizeViewKey(viewId, this.transaction);
			view = ViewRepository.get().getView(viewKey);
		}

		return view;
	}

	private String buildQualifiedXPath(String elementPath, int[] indices) {

		if (indices == null) {
			return elementPath;
		}

		IndexManager idxMgr = this.getIndexManager();

		// Without an attached index manager a temporary one for this schema builds the expression.
		if (idxMgr == null) {
			idxMgr = new IndexManager(this.data.getName());
		}

		return idxMgr.buildXPathExpression(elementPath, indices);
	}

	private static int getCount(APDataCollection dataCollection, ElementPathExpression xPath) {

		// Counts by visiting every match, so the cost grows with the number of occurrences.
		IdIterator it = new IdIterator(xPath, dataCollection.getName());

		int count = 0;
		while (it.findNext(dataCollection) != null) {
			count++;
		}
		return count;
	}

	private ElementPathExpression
	buildXPathForField(
			IView view,
			String xPath,
			APDataCollection source) {

		if (view == null) {
			return new ElementPathExpression(xPath);
		} else {
			return view.getElementPath(source, xPath);
		}

	}

	/**
	 * Updates the precondition data based on the content of the given work item
	 * data, according to the synchronization mode.
	 */
	public void updatePersistableState(APDataCollection workItemData) throws APException {

		this.clearCache();

		// Only SHRED and CLONE transfer data here; any other mode only clears the cache.
		if (this.synchronizationMode.equals(SynchronizationMode.SHRED)) {

			this.shred(workItemData);

		} else if (this.synchronizationMode.equals(SynchronizationMode.CLONE)) {

			this.clone(workItemData);
		}
	}

	/**
	 * Returns the transaction associated with this instance.
	 * @return
	 */
	protected Transaction getTransaction() {

		String tranId = this.getTransactionId();

		// A transaction id is required, either set directly or found in control data under
		// TRANSACTION_NAME.
		if (tranId == null) {
			throw new IllegalStateException("Preconditions expecting transaction id in control data but not found");
		}

		// The transaction is loaded once for the current version and kept until setTransactionId
		// resets it.
		if (this.transaction == null) {
			this.transaction = TransactionDefinitionManager.getTransaction(tranId, this.version);
		}
		return this.transaction;

	}

	/**
	 * Extracts the transaction id from control data if it is not yet known.
	 *
	 * @return
	 */
	protected String getTransactionId() {

		// Control data is consulted only while no id is known; once found, the id is kept even if
		// control data changes.
		if (this.transactionId == null && this.controlData != null) {
			this.transactionId = (String) this.controlData.get("TRANSACTION_NAME");
		}

		return this.transactionId;
	}


	/**
	 * Convenience method to return the current state of the persisted precondition
	 * data as a string.
	 *
	 * @return the persisted data string
	 */
	private String getPersistedDataAsString() {

		if (this.data != null) {

			try {
				return this.data.getXMLDocument();
			} catch (Exception apEx) {
				// Serialization errors are logged and an empty string is returned.
				ExceptionLogger.log(apEx, this.getClass(), "getPersistedDataAsString");
			}
		}
		return "";
	}

	/**
	 * This method updates the transient state of this bean as necessary.
	 */
	public void updateTransientState(HttpServletRequest request, APSession apSession) {

		this.securityProfile = SECURITY_PROFILE_MANAGER.acquire(apSession.get());
	}

	/******************************************************************************************
	 ******************************************************************************************
	 * Precondition field access methods.
	 ******************************************************************************************
	 ******************************************************************************************/

	/**
	 * Returns a string representation of this object
	 */
	@Override
	public String toString() {

		final StringBuilder stateAsString = new StringBuilder(this.getClass().getName());

		stateAsString.append("[work item id=");
		stateAsString.append(this.getWorkItemId());

		stateAsString.append(", synchronization mode=");
		stateAsString.append(this.synchronizationMode);

		stateAsString.append(", transient=");
		stateAsString.append(this.isTransient());

		stateAsString.append(", schema name=");
		stateAsString.append(this.data.getName());

		stateAsString.append(", supports transaction id=");
		stateAsString.append(this.getTransactionId());

		stateAsString.append(", internal cache=");
		stateAsString.append(this.internalCache);

		// Built-ins are listed in sorted order so the output is stable from run to run.
		final List<String> sortedBuiltinPreConditions = new ArrayList<>(BUILTIN_PRECONDITIONS);
		Collections.sort(sortedBuiltinPreConditions);

		for (final String builtinPreCondition : sortedBuiltinPreConditions) {

			stateAsString.append(", ");
			stateAsString.append(builtinPreCondition);
			stateAsString.append("=");

			// Each built-in is evaluated live, which reads control data, the locale and the
			// security profile.
			final Object value = this.getBuiltinValue(builtinPreCondition, null);
			// String values are quoted to set them apart from Boolean values and null.
			if (value instanceof String) {
				stateAsString.append('\'');
			}
			stateAsString.append(value);
			if (value instanceof String) {
				stateAsString.append('\'');
			}
		}

		stateAsString.append(", data collection { ");
		stateAsString.append(IWebsharedConstants.LINE_BREAK);
		stateAsString.append(this.getPersistedDataAsString());
		stateAsString.append("}");

		stateAsString.append(IWebsharedConstants.LINE_BREAK);

		String role = "<unknown role>";
		if (this.securityProfile != null) {

			final IRoles roles = this.securityProfile.getRoles();
			role = roles.toString();
		}

		stateAsString.append(role);
		stateAsString.append("]");

		return stateAsString.toString();
	}

	/**
	 * Commits this transaction.
	 */
	public void commit() {
		if (this.data != null) {
			this.data.commit();
		}
	}

	/**
	 * Rollback this transaction.
	 */
	public void rollback() {
		if (this.data != null) {
			this.data.rollback();
		}
	}

	/**
	 * Returns true if the specified field has an index set for it on the index set
	 * stack.
	 */
	protected boolean hasIndexSet(String preConditionRepeatingFieldName) {
		return this.getCurrentIndices(preConditionRepeatingFieldName) != null;
	}

	/**
	 * This method is used to determine if the given preCondition field id
	 * represents a repeating field (belongs to repeating element).
	 *
	 * @param elementPath
	 *            The full field XPath expression (for analysis purposes).
	 * @param preconditionFieldName
	 *            The PreCondition Field Name
	 */
	protected boolean isRepeatingField(String elementPath, String preconditionFieldName) {

		// Results are cached by precondition name for the life of this instance; clearCache does
		// not reset them.
		Boolean isRepeating = this.repeatingFields.get(preconditionFieldName);

		if (isRepeating == null) {
			FieldElement fieldElement = this.getFieldElement(preconditionFieldName);
			// A transaction field that is not a roster is taken as non-repeating without
			// inspecting its path.
			if (fieldElement != null && !fieldElement.isRoster()) {
				isRepeating = Boolean.FALSE;
			}

			if (isRepeating == null) {
				ElementPathExpression xPath = new ElementPathExpression(elementPath);
				IdIterator it = new IdIterator(xPath, this.data.getName());
				// Otherwise the path decides: one or more repeating levels makes the field
				// repeating.
				int repeatingLevels = it.numberOfRepeatingLevels();

				isRepeating = repeatingLevels > 0;
			}

			this.repeatingFields.put(preconditionFieldName, isRepeating);
		}

		return isRepeating.booleanValue();
	}

	private String getFieldValue(final String fieldXPath, final int[] indices, final IView view, final String defaultValue) {

		try {
			// The view type is part of the key, so the same path read under different view types
			// is cached separately.
			final PreConditionsCacheKey key = PreConditionsCacheKey.create(fieldXPath, indices, this.data.getViewType());

			String value = (String) this.getCachedValue(key);

			// A stored null cannot be told apart from a miss, so absent values are read again on
			// each call.
			if (value == null) {

				value = getDataCollectionValue(this.data, fieldXPath, indices, view, defaultValue);

				// Values of fields whose path ends in Dt or Date are converted to precondition
				// date format before caching.
				if (value != null && this.isDateField(fieldXPath)) {
					value = this.convertDateValueToPreConditionFormat(value);
				}

				this.putCachedValue(key, value);
			}

			return value;
		} catch (APException apException) {
			// Read failures are logged and answered with the caller's default.
			ExceptionLogger.log(apException, this.getClass(), "getFieldValue");
		}

		return defaultValue;
	}

	/**
	 * Returns true if control data indicates that the session is in roster display
	 * mode.
	 *
	 * @return
	 */
	private boolean isRosterDisplayAddMode() {

		if (this.controlData == null) {
			return false;
		}

		return this.controlData.getFlag("IN_ROSTER_DISPLAY_MODE", false);
	}

	/**
	 * Returns the value of the field specified by the where clause.
	 *
	 * @param whereClause
	 * @return Object
	 */
	public Object getFieldValue(WhereClause whereClause, String defaultValueIfNotPresent) {
		return getFieldValue(whereClause.getPropertyName(), defaultValueIfNotPresent, whereClause);
	}


	private Object getBuiltinValue(String builtinPreConditionFieldName, String defaultValueIfNotPresent) {

		if (builtinPreConditionFieldName.equals(BUILTIN_PRECONDITION_USER_ID)) {
			// An empty user id is reported as the default, not as an empty string.
			return this.userId != null && this.userId.length() > 0 ? this.userId : defaultValueIfNotPresent;
		} else if (builtinPreConditionFieldName.equals(BUILTIN_PRECONDITION_IN_ROSTER_EDIT_MODE)) {
			return this.inRosterEditMode;
		} else if (builtinPreConditionFieldName.equals(BUILTIN_PRECONDITION_IN_IPDTR_MODE)) {
			return this.inIPDTRMode;
		} else if (builtinPreConditionFieldName.equals(BUILTIN_PRECONDITION_IS_CURRENT_PAGE_VISITED)) {
			return this.isCurrentPageVisited();
		} else if (builtinPreConditionFieldName.equals(BUILTIN_PRECONDITION_IN_UPLOADWRITER_MODE)) {
			return this.isInUploadWriterMode();
		} else if (builtinPreConditionFieldName.equals(BUILTIN_PRECONDITION_IN_UPLOADWRITER_OPERATION_TYPE)) {
			return this.uploadWriterOperationType();
		} else if (builtinPreConditionFieldName.equals(BUILTIN_PRECONDITION_IN_PREVALIDATION_MODE)) {
			return this.isInPreValidationMode();
		} else if (builtinPreConditionFieldName.equals(BUILTIN_PRECONDITION_IS_USER_IN_ROLE)) {

			// Without a security profile, role and permission checks get the default.
			if (this.securityProfile == null) {
				return defaultValueIfNotPresent;
			}

			// Returns a collection of all roleNames assigned to the associated subject.
			return this.securityProfile.getRoles().getRoleNames(this.securityProfile.getSubject().getPrincipal());
		} else if (builtinPreConditionFieldName.equals(BUILTIN_PRECONDITION_HAS_PERMISSION)) {

			if (this.securityProfile == null) {
				return defaultValueIfNotPresent;
			}

			// Returns a collection of all permission names assigned to the associated subject.
			return this.securityProfile.getRoles().getPermissionNames(this.securityProfile.getSubject().getPrincipal());

		} else if (builtinPreConditionFieldName.equals(BUILTIN_RECORD_LOCK_STATUS)) {
			return this.getRecordLockStatus().name();

		} else if (builtinPreConditionFieldName.equals(BUILTIN_HAS_DATA_CHANGED)) {
			return this.hasDataChanged();

		} else if (builtinPreConditionFieldName.equals(BUILTIN_IS_DATA_AVAILABLE)) {
			return this.isDataAvailable();

		} else if (builtinPreConditionFieldName.equals(BUILTIN_WORK_ITEM_STATUS_CODE)) {
			return this.getStatusCode();

		} else if (builtinPreConditionFieldName.equals(BUILTIN_LOCALE_LANGUAGE)) {
			return LocaleStore.getLocale().getLanguage();

		} else if (builtinPreConditionFieldName.equals(BUILTIN_LOCALE_COUNTRY)) {
			return LocaleStore.getLocale().getCountry();

		} else if (builtinPreConditionFieldName.equals(BUILTIN_LOCALE_VARIANT)) {
			return LocaleStore.getLocale().getVariant();

		} else {
			// Only names registered through registerBuiltinPreCondition are accepted, so callers
			// check isBuiltinPreCondition first.
			throw new IllegalArgumentException(
					"Unrecognized built-in precondition encountered: '" + builtinPreConditionFieldName + '\'');
		}
	}

	/**
	 * Returns {@code true} when the supplied preCondition name is property based.
	 *
	 * @param preConditionName
	 *            The name of the property.
	 *
	 * @return {@code true} when the supplied preCondition name is property based,
	 *         {@code false} otherwise.
	 */
	private static boolean isPropertyBasedPreCondition(final String preConditionName) {

		// A name already in the static cache counts as property based even without the prefix, and
		// any name starting with PROPERTY counts, with or without braces.
		return PROPERTY_BASED_PRECONDITION_CACHE.containsKey(preConditionName)
				|| preConditionName.startsWith(PROPERTY_BASED_PRECONDITION_ID);
	}

	/**
	 * Returns property value for the specified builtin property.
	 *
	 * @param builtinPreConditionFieldName
	 *            The name of the property.
	 * @param defaultValueIfNotPresent
	 *            The value to return if no property value is present for the
	 *            supplied property name.
	 *
	 * @return The desired property value or {@code null}.
	 */
	private Object getPropertyBasedValue(final String builtinPreConditionFieldName,
			final String defaultValueIfNotPresent) {

		String propValue = PROPERTY_BASED_PRECONDITION_CACHE.get(builtinPreConditionFieldName);

		// get returns null both for an absent key and for a cached null; containsKey separates the
		// two so a cached null is not resolved again.
		if (propValue == null && !PROPERTY_BASED_PRECONDITION_CACHE.containsKey(builtinPreConditionFieldName)) {

			final Matcher matcher = PROPERTY_BUILTIN_PATTERN.matcher(builtinPreConditionFieldName);

			// Without a brace pair the name resolves to the caller's default.
			if (matcher.find()) {

				// Extract the name between the braces, e.g. PROPERTY{name} yields name.
				final String propName = builtinPreConditionFieldName.substring(matcher.start() + PROPERTY_BASED_PRECONDITION_ID.length() + 1, matcher.end() - 1);

				propValue = AppProperties.getAppProperties().getStringProperty(propName.trim(), defaultValueIfNotPresent);

			} else {
				propValue = defaultValueIfNotPresent;
			}

			// The cache is static, so the first value resolved for a name, default included, is
			// returned to every instance and caller afterwards, whatever default they pass.
			PROPERTY_BASED_PRECONDITION_CACHE.put(builtinPreConditionFieldName, propValue);
		}

		return propValue;
	}

	/**
	 * Executes a valid xpath expression. The return value wraps the requested value
	 * by the given XPath expression. Results are cached.
	 *
	 * @param xPath
	 *            The XPath to be evaluated.
	 * @return The return value wraps the requested value by the given XPath
	 *         expression.
	 * @throws IllegalArgumentException
	 *             if the XPath expression is invalid.
	 *
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final Object executeXPath(String xPathExpression, XPathExpression<?> xPath, final String defaultValueIfNotPresent,
			final WhereClause whereClause) {

		try {

			// Results are cached under the expression text with no indices, per view type.
			final PreConditionsCacheKey key = PreConditionsCacheKey.create(xPathExpression, null, this.data.getViewType());
			Object returnValue = this.getCachedValue(key);

			// A null result is never served from the cache, so an expression whose result is null
			// is evaluated again on each call.
			if (returnValue != null) {
				return returnValue;
			}

			// initialize the x-path variables map before selecting from the data collection
			if (this.indexManager != null) {
				// populate in-scope indices that belong to id matching specified aggregates
				this.xPathVariables.clear();
				// Variables are refreshed from the index manager only when one is attached; the
				// same XPathVariables instance is reused across calls and is what
				// getXPathVariables returns.
				this.indexManager.transferRelevantIdValuesToXPathVariables(this.data, this.xPathVariables);
			}

			List<?> selectedNodes = this.data.select(xPath, this.xPathVariables);

			if (whereClause.isCountRequested()) {

				// For counts the raw node list is returned; getFieldValue turns it into a size.
				returnValue = selectedNodes;

			} else if (whereClause.isSetRequested()) {

				Set<String> valueSet = new HashSet<String>();

				for (Object node : selectedNodes) {
					// Values are normalized to strings, so nodes with equal values collapse into
					// one entry.
					valueSet.add(XPathExpression.normalizeXPathEvaluateResult(node).toString());
				}

				returnValue = valueSet;

			} else if (!selectedNodes.isEmpty()) { // A single value is requested of the selected nodes

				// Only the first selected node is used for a single value.
				returnValue = XPathExpression.normalizeXPathEvaluateResult(selectedNodes.get(0));

			} else {
				returnValue = defaultValueIfNotPresent;
			}

			this.putCachedValue(key, returnValue);

			return returnValue;

		} catch (XPathException xPathException) {
			ExceptionLogger.log(xPathException, this.getClass(), "executeXPath");
			// An evaluation failure is logged and rethrown as IllegalArgumentException naming the
			// configured expression.
			throw new IllegalArgumentException(
					"Invalid XPATH expression configured: " + xPathExpression,
					xPathException);
		}
	}

	/**
	 * Returns a collection of field values. Each field is identified by a field id
	 * that may contain indices that limit the scope of the search; i.e. if a field
	 * id with specific indices is requested, then only values for that field at
	 * that index will be returned. If a field is requested with no indices, then
	 * the return should contain values of all aggregates of that field.
	 * <p>
	 * For example, if the aggregate Driver contains a field First.Name we are
	 * interested in values for all the Driver's First Names across the spectrum of
	 * Drivers. Simply ask for Driver.First.Name for all values or
	 * Driver[2].First.Name for the First Name of the 3rd Driver aggregate. The
	 * results are returned in the form of a set (collection) of string values
	 * corresponding to the field of interest.
	 *
	 * @param preConditionFieldName
	 *            the precondition field id to interrogate.
	 * @param defaultValueIfNotPresent
	 *            The default value to return if no field values are detected.
	 * @return String if the field is not a repeating field, Collection otherwise
	 * @see #getFieldValue(String, String)
	 *
	 */
	public Object getFieldValue(String preConditionFieldName, String defaultValueIfNotPresent, WhereClause whereClause) {

		// A default registered through registerDefaultValue takes precedence over the caller's
		// default, and it applies to built-in and property based names as well.
		defaultValueIfNotPresent = this.reconcileDefaultValue(preConditionFieldName, defaultValueIfNotPresent);

		// Built-ins are checked before property based names and before any data access; their
		// values may be a String, a Boolean or a collection of role or permission names.
		if (isBuiltinPreCondition(preConditionFieldName)) {
			return this.getBuiltinValue(preConditionFieldName, defaultValueIfNotPresent);
		}

		if (PreConditions.isPropertyBasedPreCondition(preConditionFieldName)) {
			return this.getPropertyBasedValue(preConditionFieldName, defaultValueIfNotPresent);
		}

		// For counts the default is dropped so an absent field counts as 0 rather than 1.
		if (whereClause.isCountRequested()) {
			defaultValueIfNotPresent = null;
		}

		Object returnValue = null;

		if (whereClause.evaluateAsXPathExpression()) {
			returnValue = this.executeXPath(preConditionFieldName, whereClause.getXPath(), defaultValueIfNotPresent, whereClause);
		} else {

			// Names containing XPath syntax are evaluated directly and never go through field name
			// normalization.
			boolean dynamicXPath = XPathExpression.containsXPath(preConditionFieldName);

			if (dynamicXPath) {

				XPathExpression<?> xPath = XPathExpression.get(preConditionFieldName);

				returnValue = this.executeXPath(preConditionFieldName, xPath, defaultValueIfNotPresent, whereClause);
			} else {

				FieldElement fieldElement = this.getFieldElement(preConditionFieldName);
				IView view = this.getRelatedView(fieldElement);
				String preConditionXPath = this.validateFieldName(preConditionFieldName, view);

				// Check for repeating field...
				if (!this.isRepeatingField(preConditionXPath, preConditionFieldName)) {

					// A non-repeating field is read without indices.
					returnValue = this.getFieldValue(preConditionXPath, null, view, defaultValueIfNotPresent);

				} else if (!whereClause.isSetRequested() && this.fieldIsIndexBased(preConditionXPath)) {

					// A specific value is returned for an index based precondition field.
					if (this.hasIndexSet(preConditionXPath)) {

						// derive element index from the index stack
						int[] indices = this.getCurrentIndices(preConditionXPath);
						returnValue = this.getFieldValue(preConditionXPath, indices, view, defaultValueIfNotPresent);
					} else {

						// With no current index in roster display mode the default is returned
						// without reading the data.
						if (this.isRosterDisplayAddMode()) {
							// No index is set while in roster display mode; use the default value.
							returnValue = defaultValueIfNotPresent;
						} else {
							// No index is set; read the value without indices.
							returnValue = this.getFieldValue(preConditionXPath, null, view, defaultValueIfNotPresent);
						}
					}
				} else {
					// Set requests, and repeating fields that are not index based, collect the
					// distinct non-null values of every occurrence; when none is found the default
					// is returned.
					Set<String> valueSet = new HashSet<String>();
					FieldId preConditionFieldId = APDataCollection.FieldId.acquire(preConditionXPath);
					IdIterator it = new IdIterator(preConditionFieldId.getElementPathExpression(), this.data.getName());
					int[] indices;
					while ((indices = it.findNext(this.data)) != null) {

						String value = this.getFieldValue(preConditionXPath, indices, view, defaultValueIfNotPresent);
						if (value != null) {
							valueSet.add(value);
						}
					}

					if (!valueSet.isEmpty()) {
						returnValue = valueSet;
					} else {
						returnValue = defaultValueIfNotPresent;
					}
				} // End else

			}

		}

		if (whereClause.isCountRequested()) {
			// convert to count...
			if (!(returnValue instanceof Collection<?>)) {
				// A single value counts as 1 and a missing one as 0; a field present once yields
				// ONE.
				if (returnValue == null) {
					return ZERO;
				} else {
					return ONE;
				}
			} else {
				// A collection counts its elements; for an XPath count request this is the list of
				// selected nodes, so three matches yield 3.0.
				Collection<String> returnSet = (Collection<String>) returnValue;
				returnValue = Double.valueOf(returnSet.size());
			}

		}

		return returnValue;
	}

	/**
	 * Returns the value of the named precondition field.
	 */
	public final Object getFieldValue(String preConditionFieldName, String defaultValueIfNotPresent) {

		return this.getFieldValue(preConditionFieldName, defaultValueIfNotPresent, WhereClause.NULL_WHERE_CLAUSE);

	}

	/**
	 * Returns the specified field name with predicates added. I.e. if a value is
	 * loaded via a field alias, the field alais will be replaced with a field path.
	 */
	protected String validateFieldName(String preConditionFieldName, IView view) {

		String normalizedFieldName = this.normalizePersistableField(preConditionFieldName);

		// Unrecognized names throw IllegalArgumentException, which setFieldValue and getFieldValue
		// do not catch.
		if (normalizedFieldName == null) {
			String errMsg = "A precondition field named: '" + preConditionFieldName
					+ "' was not recognized by the application preconditions Java class: '" + this.getClass().getName();

			throw new IllegalArgumentException(errMsg);
		}

		return normalizedFieldName;
	}

	/**
	 * Returns the normalized field path of the given field, or null if the field is
	 * not recognized in the precondition schema.
	 */
	protected String normalizePersistableField(String preConditionFieldName) {

		String normalizedFieldName = preConditionFieldName;

		// XPath expressions are never normalized; callers treat null as unrecognized.
		if (XPathExpression.containsXPath(preConditionFieldName)) {
			return null;
		}

		FieldId preConditionFieldId = new FieldId();

		preConditionFieldId.parseFieldId(preConditionFieldName);

		APDOMMetaInfo metaInfo = this.data.getMetaInfo(preConditionFieldId.getAliasElementPath());
		// The name is returned as given when the precondition schema knows its element path.
		if (metaInfo == null) {

			// Convert the field ID to a new field ID using information found in the TDF...
			normalizedFieldName = this.getRelatedTDFFieldId(preConditionFieldName);

			FieldId tdfFieldId = new FieldId();
			tdfFieldId.parseFieldId(normalizedFieldName);

			// The schema is consulted again only when the transaction's field id names a different
			// element path.
			if (!tdfFieldId.getAliasElementPath().equals(preConditionFieldId.getAliasElementPath())) {
				metaInfo = this.data.getMetaInfo(tdfFieldId.getAliasElementPath());
			}

			if (metaInfo == null) {
				FieldElement fieldElement = this.getFieldElement(preConditionFieldName);
				IView relatedView = this.getRelatedView(fieldElement);

				if (relatedView != null) {

					// As a last resort a related view supplies the path, with all predicates
					// added; without a view the field is unrecognized.
					normalizedFieldName = this.buildXPathForField(
							relatedView,
							normalizedFieldName,
							this.data).getExpressionWithAllPredicates();
				} else {
					normalizedFieldName = null;
				}
			}
		}

		return normalizedFieldName;
	}

	/**
	 * Returns a value representing whether or not the pre conditions needs to call
	 * PreConditions.updatePersstableState to transfer data from a page prior to
	 * performing validation. By default, the value set by
	 * setDefaultInvokeUpdateForPage is returned. This method may be overridden to
	 * decide per page.
	 *
	 * @param pageKey
	 * @return
	 */
	public boolean invokeUpdateForPage(CompoundKey pageKey) {
		return this.defaultInvokeUpdateForPage;
	}

	/**
	 * Sets the default return value for the invokeUpdateForPage method. A true
	 * value configures the transaction to update pre conditions prior to a
	 * validation event and a false value configures implies the opposite; that is
	 * to prevent the invocation of the PreConditions update method prior to
	 * execution of the pre validator.
	 *
	 * @param defaultInvokeUpdateForPage
	 */
	public void setDefaultInvokeUpdateForPage(boolean defaultInvokeUpdateForPage) {
		this.defaultInvokeUpdateForPage = defaultInvokeUpdateForPage;
	}

	/**
	 * Returns an instance of DataCleanUpProcessor. This API may be overridden in
	 * the transaction specific Pre-Conditions file to affect data clean up of
	 * non-relevant data.
	 *
	 * @return An instance of a data cleanup processor implementation which supports
	 *         the logic to remove non-relevant data.
	 */
	public DataCleanupProcessor createDataCleanupProcessor() {
		return new ComprehensiveDataCleanupProcessor();
	}

	/**
	 * Attaches an index manager to the current transaction which will be used to
	 * navigate to index based elements.
	 *
	 * @param indexManager
	 *            to be set
	 */
	public void setIndexManager(IndexManager indexManager) {

		this.indexManager = indexManager;

		// The index manager is also registered with IndexStore.
		IndexStore.setIndexManager(indexManager);
	}

	/**
	 * @return Returns the indexManager.
	 */
	public IndexManager getIndexManager() {
		return this.indexManager;
	}

	/**
	 * Sets or removes the value of a precondition field. Fields that cannot be
	 * resolved cause an IllegalArgumentException.
	 *
	 * @param preConditionFieldName
	 *            The field id to set the value
	 * @param value
	 *            the field value to set
	 * @param interestLevel
	 *            an interest level of 1 removes the value.
	 */
	public void setFieldValue(String preConditionFieldName, String value, int interestLevel) {

		try {
			FieldElement fieldElement = this.getFieldElement(preConditionFieldName);
			IView view = this.getRelatedView(fieldElement);
			// Interest level 1 removes the value; any other level writes it.
			boolean removeValue = (interestLevel == TransactionDefinitionProvider.INTEREST_LEVEL_EXCLUDE);

			String normalizedValue = value;

			// Screen conversion such as date formatting applies only when no view handles the
			// field.
			if (view == null) {
				normalizedValue = this.convertScreenValue(preConditionFieldName, value);
			}
			int[] indices = null;
			String preConditionXPath = this.validateFieldName(preConditionFieldName, view);

			if (this.isRepeatingField(preConditionXPath, preConditionFieldName)) {
				// Repeating fields are written at the current indices; with no index manager or no
				// current index they are written without indices.
				indices = this.getCurrentIndices(preConditionXPath);
			}

			// The cache is cleared before the write so later reads see the new value.
			this.clearCache();

			if (removeValue) {
				removeDataCollectionValue(this.data, preConditionXPath, indices, view);
			} else {
				setDataCollectionValue(this.data, preConditionXPath, indices, view, normalizedValue);
			}

		} catch (APException apException) {
			// Data errors are logged and not rethrown.
			ExceptionLogger.log(apException, this.getClass(), "setFieldValue");
		}

	}

	protected String convertDateValueToPreConditionFormat(String value) {
		try {
			// workDate is one instance shared by every conversion on this object.
			this.workDate.set(value);
			return this.workDate.getStringDate();
		} catch (ParseException parseException) {
			// Unparseable values pass through unchanged.
			return value;
		}
	}

	private boolean isDateField(String preConditionFieldName) {
		// Suffix based, so names such as EffectiveDt or BirthDate count as dates.
		return preConditionFieldName.endsWith("Dt") || preConditionFieldName.endsWith("Date");
	}

	/**
	 * Performs any required data conversions from screen format to pre condition
	 * format.
	 *
	 * @param preConditionFieldName
	 * @param value
	 * @return
	 */
	protected String convertScreenValue(String preConditionFieldName, String value) {

		if (this.isDateField(preConditionFieldName)) {
			return this.convertDateValueToPreConditionFormat(value);
		} else {

			FieldElement baseElement = null;

			// Beyond the Dt and Date suffixes, a date type in the transaction definition is
			// honoured only while control data names a page.
			if (this.controlData == null || this.controlData.getStringValue("PAGE_NAME") == null) {
				return value;
			}

			Transaction tran = this.getTransaction();
			if (tran != null) {
				baseElement = tran.getFieldElement(preConditionFieldName);
	
				if (baseElement != null) {
					Element tdfFieldElement = baseElement.getTdfFieldElement();
					String type = tdfFieldElement.getAttributeValue("type", tdfFieldElement.getNamespace());
					// The type attribute is read in the TDF element's own namespace.
					if ("date".equals(type)) {
						return this.convertDateValueToPreConditionFormat(value);
					}
				}
			}
		}

		return value;
	}

	/**
	 * Returns the current indices for the given XPath from the index manager, or
	 * null if there is no index manager.
	 *
	 * @param preConditionXPath
	 */
	protected int[] getCurrentIndices(String preConditionXPath) {

		int[] indices = null;

		if (this.indexManager != null) {
			indices = this.indexManager.getCurrentIdArray(preConditionXPath);
		}
		return indices;
	}

	/**
	 * Returns a special assistant object that is used to execute intra-page field
	 * relationship behavior using a compact, common interface.
	 *
	 * @param intraPageDTRBehaviorManager
	 *            the intra page behavior manager.
	 * @return the intra-page behavior assistant which drives IPDTR behavior.
	 */
	public IIntraPageDTRAssistant getIntraPageDTRAssistant(IntraPageDTRBehaviorManager intraPageDTRBehaviorManager) {

		CompoundKey pageCompoundKey = intraPageDTRBehaviorManager.getPageCompoundKey();

		IntraPageDTRField originHotField = intraPageDTRBehaviorManager.getOriginHotField();

		CompoundKey hotFieldCompoundKey = new CompoundKey(true, pageCompoundKey.getTransactionId(),
				pageCompoundKey.getPageId());
		// Called for its side effect of loading this.transaction, which the following lines use
		// directly.
		this.getTransaction();

		FieldElement fieldElement = this.transaction.getFieldElement(originHotField.getUniqueId());
		// No transaction field for the hot field means no assistant.
		if (fieldElement == null) {
			return null;
		}

		// The hot field key is the transaction id and page id followed by the parent fieldset id
		// and the hot field id, in that order.
		hotFieldCompoundKey.addSubKey(fieldElement.getParentFieldsetUniqueId());
		hotFieldCompoundKey.addSubKey(originHotField.getUniqueId());

		TransactionDefinitionProvider tdp = this.transaction.getTransactionDefinitionProvider();

		HotField hotField = tdp.getHotField(hotFieldCompoundKey);

		try {

			if (hotField == null) {
				return null;
			}

			return hotField.getIPDTRAssistant();
		} catch (APException apException) {
			// Failures are logged and answered with null, as for a missing hot field.
			ExceptionLogger.log(apException, this.getClass(), "getIntraPageDTRAssistant");
		}

		return null;
	}

	/**
	 * By default, fields are not index based. Return true to indicate that all
	 * repeating fields are index based.
	 *
	 * @param preConditionFieldName
	 * @return true if the field is index based, false otherwise.
	 */
	protected boolean fieldIsIndexBased(String preConditionFieldName) {
		return this.defaultFieldIsIndexBased;
	}

	protected void registerDefaultValue(String preConditionFieldName, String defaultValue) {
		this.defaultValues.put(preConditionFieldName, defaultValue);
	}

	protected String reconcileDefaultValue(String preConditionFieldName, String applicationDefaultValue) {

		// A registered default wins even when the caller passes its own.
		String reconciledDefaultValue = this.defaultValues.get(preConditionFieldName);
		if (reconciledDefaultValue == null) {
			reconciledDefaultValue = applicationDefaultValue;
		}

		return reconciledDefaultValue;
	}

	/**
	 * Pass a non-null value, since isInRosterEditMode unboxes it.
	 */
	public void setIsInRosterEditMode(Boolean inRosterEditMode) {
		this.inRosterEditMode = inRosterEditMode;
	}

	public boolean isInRosterEditMode() {
		return this.inRosterEditMode;
	}

	public boolean isInIPDTRMode() {
		return this.inIPDTRMode;
	}

	/**
	 * Setter method for the controlData property. Sets the value of the controlData
	 * property.
	 *
	 * @param controlData
	 *            the controlData property value.
	 */
	public void setControlData(ControlData controlData) {

		this.controlData = controlData;

		// controlData must not be null. An absent IS_IN_IPDTR_CALL entry keeps the current IPDTR
		// mode rather than resetting it.
		Boolean controlDataInIPDTRMode = (Boolean) controlData.get("IS_IN_IPDTR_CALL");

		if (controlDataInIPDTRMode != null) {
			this.inIPDTRMode = controlDataInIPDTRMode;
		}
	}

	protected Boolean isCurrentPageVisited() {

		// Upload writer mode always reports the page as not visited; inUploadWriterMode is unboxed
		// here and must not be null.
		if (this.inUploadWriterMode) {
			return IWebsharedConstants.FALSE;
		}

		if (this.controlData == null) {
			return IWebsharedConstants.FALSE;
		}

		if (!this.controlData.isKeyPresent("PAGE_NAME")) {
			return IWebsharedConstants.FALSE;
		}
		MenuController menuController = MenuController.getMenuController(this.controlData);

		return menuController.hasPageBeenVisited(this.controlData);
	}

	public Boolean isInUploadWriterMode() {
		return this.inUploadWriterMode;
	}

	public void setInUploadWriterMode(Boolean inUploadWriterMode) {
		this.inUploadWriterMode = inUploadWriterMode;
	}

	public String uploadWriterOperationType() {
		return this.uploadWriterOperationType;
	}

	public void setUploadWriterOperationType(String uploadWriterOperationType) {
		this.uploadWriterOperationType = uploadWriterOperationType;
	}

	public Boolean isInPreValidationMode() {
		if (this.controlData == null) {
			return IWebsharedConstants.FALSE;
		}

		return this.controlData.getFlag("preValidatorModeOn", false);
	}

	/**
	 * Sets the transaction id associated with this instance. Note that this method
	 * will trigger a reset of any locally maintained transaction instance.
	 *
	 * @param transactionId
	 *            the id to set.
	 * @return the previous transaction id.
	 */
	public String setTransactionId(String transactionId) {

		final String originalTransactionId = this.transactionId;

		this.transactionId = transactionId;
		// Dropping the cached transaction makes getTransaction reload it for the new id.
		this.transaction = null;

		return originalTransactionId;
	}

	/**
	 * Allows setting of the default field is index based flag.
	 *
	 * @param defaultFieldIsIndexBased
	 *            the defaultFieldIsIndexBased to set
	 */
	public void setDefaultFieldIsIndexBased(boolean defaultFieldIsIndexBased) {
		this.defaultFieldIsIndexBased = defaultFieldIsIndexBased;
	}

	/**
	 * Returns {@code true} when the preconditions is engaged within the context of
	 * a view.
	 * <p>
	 * Default value is false.
	 *
	 * @return {@code true} when views are engaged, otherwise false.
	 */
	public boolean shouldEngageViews() {
		return this.engageViews;
	}

	/**
	 * Indicates whether views will be engaged for field access.
	 *
	 * @param engageViews
	 */
	public void setEngageViews(boolean engageViews) {
		this.engageViews = engageViews;
	}

	/**
	 * Allows setting of the security profile representing the subject operating
	 * against the work item.
	 *
	 * @param securityProfile
	 *            representing the owning subject.
	 */
	public void setSecurityProfile(ISecurityProfile securityProfile) {
		this.securityProfile = securityProfile;
	}

	/**
	 *
	 * @return ISecurityProfile the security profile associated with the current
	 *         subject. May return null if none has been set.
	 */
	public ISecurityProfile getSecurityProfile() {
		return this.securityProfile;
	}

	public RecordLockStatus getRecordLockStatus() {
		if (this.controlData == null) {
			return RecordLockStatus.UNKNOWN;
		}

		return this.controlData.getLockStatus();
	}

	public Boolean hasDataChanged() {

		if (this.controlData == null) {
			return IWebsharedConstants.FALSE;
		}

		Integer dataAccessType = (Integer) this.controlData.get("DATA_ACCESS_TYPE");

		if (dataAccessType == null) {
			return IWebsharedConstants.FALSE;
		}

		// Access types 4, 5 and 7 count as unchanged; any other present value counts as changed,
		// and a missing one as unchanged.
		switch (dataAccessType.intValue()) {

		case IWebsharedConstants.DATA_ACCESS_TYPE_READ:
		case IWebsharedConstants.DATA_ACCESS_NO_CHANGE:
		case IWebsharedConstants.DATA_ACCESS_TYPE_SAVE_DEFAULTS:
			return IWebsharedConstants.FALSE;

		default:
			return IWebsharedConstants.TRUE;
		}
	}

	/**
	 * The isDataAvailable precondition is used to indicate whether a work data
	 * instance representing the managing pre-condition instance is available.
	 *
	 * @return
	 */
	public Boolean isDataAvailable() {

		if (this.controlData == null) {
			return IWebsharedConstants.FALSE;
		}

		return this.controlData.getFlag("IS_DATA_AVAILABLE", false);
	}

	/**
	 * Returns the status mnemonic of the work item held by control data, or an
	 * empty string if there is no control data or work item.
	 *
	 * @return the status code value of the status of the work item.
	 */
	public String getStatusCode() {

		// An empty string, not null, stands for no control data or no work item.
		String statusMnemonic = "";

		if (this.controlData != null) {

			final IWorkItem workItem = this.controlData.getWorkItem();

			if (workItem != null) {

				final IWorkItemStatus status = workItem.getWorkItemStatus();
				statusMnemonic = status.getMnemomic();
			}
		}
		return statusMnemonic;
	}

	/**
	 * Returns true if the session is executing in DISPLAY mode.
	 *
	 * @return true if the associated transaction is executing in DISPLAY mode.
	 */
	public Boolean isInDisplayMode() {

		if (this.controlData == null) {
			return IWebsharedConstants.FALSE;
		}

		return this.controlData.getFlag("IN_DISPLAY_MODE", false);
	}

	/**
	 * Returns a version number associated with instances of this class.
	 *
	 * @return a version number associated with instances of this class.
	 */
	public final VersionNumber getVersion() {
		return this.version;
	}

	/**
	 * Allows setting of the version number to work against.
	 *
	 * @param version
	 *            the version to set
	 */
	public final void setVersion(VersionNumber version) {
		this.version = version;
	}

	/**
	 * Installs a field access monitor on the given data collection unless one is
	 * already installed.
	 *
	 * @param dataCollection
	 *            also referred to as a work data object.
	 */
	private void installFieldAccessMonitor(APDataCollection dataCollection) {

		if (!this.monitor.isInstalled()) {

			this.monitor.install(dataCollection);
		}
	}

	/**
	 * Removes the field access monitor from the managed data collection.
	 *
	 * @return the data collection associated with this monitor.
	 */
	private APDataCollection uninstallFieldAccessMonitor() {

		return this.monitor.uninstall();
	}

	/**
	 * Returns the mode used to reconcile pre-condition and work data collections.
	 */
	public final SynchronizationMode getSynchronizationMode() {
		return this.synchronizationMode;
	}

	/**
	 * Returns true if the given work data object shares the same schema as this
	 * precondition instance.
	 *
	 * @param workItemXML
	 * @return
	 */
	public boolean sharesSameSchema(APDataCollection workItemXML) {
		return workItemXML.getName().equals(this.data.getName());
	}

	/**
	 * Specifies the method used to reconcile pre-condition and work data
	 * collections.
	 */
	public final void setSynchronizationMode(SynchronizationMode synchronizationMode) {
		this.synchronizationMode = synchronizationMode;
	}

	/**
	 * Takes the steps required to accommodate a specific synchronization mode.
	 *
	 * @param workItemXML
	 * @throws APException
	 */
	public void attach(APDataCollection workItemXML, boolean synchronize) throws APException {

		this.clearCache();

		if (this.synchronizationMode.equals(SynchronizationMode.DIRECT)) {

			// DIRECT mode works on the work data itself rather than a copy, so precondition writes
			// land in the work data.
			this.data = workItemXML;

		} else if (synchronize) {

			// Other modes copy data in only when synchronize is requested.
			this.synchronize(workItemXML);
		}

		if (this.synchronizationMode.equals(SynchronizationMode.DYNAMIC)) {

			// A monitor already installed on another collection is left in place; detach first to
			// move it to this one.
			if (!this.monitor.isMonitoring(workItemXML)) {

				this.installFieldAccessMonitor(workItemXML);
			}
		}

	}

	/**
	 * Uses the most appropriate of the available synchronization modes found in
	 * the SynchronizationMode class to bring the data represented by this object
	 * up to date with the data represented by {@code workItemXML}.
	 */
	public void synchronize(APDataCollection workItemXML) throws APException {

		this.clearCache();

		if (this.synchronizationMode.equals(SynchronizationMode.CLONE)
				|| this.synchronizationMode.equals(SynchronizationMode.SHRED)) {

			this.updatePersistableState(workItemXML);

		} else if (this.synchronizationMode.equals(SynchronizationMode.DYNAMIC)) {

			// In DYNAMIC mode a collection with the same schema name is cloned whole and any other
			// is shredded field by field; DIRECT mode transfers nothing here.
			if (this.sharesSameSchema(workItemXML)) {
				this.clone(workItemXML);
			} else {
				this.shred(workItemXML);
			}

		}
	}

	/**
	 * This method is used to detach (dismantle) the manager from current data work
	 * object by removing the field access monitor.
	 *
	 * @return the data collection that was being monitored, or null if no monitor
	 *         was installed.
	 */
	public APDataCollection detach() {
		return this.uninstallFieldAccessMonitor();
	}

	/**
	 * Takes the steps required to clone a work data collection.
	 *
	 * @param from
	 *            the data from which to clone
	 */
	public void clone(APDataCollection from) {

		this.clearCache();

		// The copy keeps this instance's persisted flag rather than the source's and is marked
		// dirty so it is written out.
		boolean isPersisted = this.data.getIsPersisted();
		APDataCollection copy = (APDataCollection) from.clone();
		copy.setIsPersisted(isPersisted);
		copy.setDirtyFlag(true);

		this.data = copy;

		if (this.synchronizationMode.equals(SynchronizationMode.DYNAMIC)) {
			// The monitor goes on the source collection so later edits there are mirrored into the
			// copy.
			this.installFieldAccessMonitor(from);
		}
	}

	/**
	 * Transfers the precondition field values from the given work data into the
	 * precondition data and logs the data if the logger is at the finest level.
	 *
	 * @param workItemData
	 *            the work data object to shred into this object.
	 * @throws APException
	 */
	public void shred(APDataCollection workItemData) throws APException {

		PerfObject perfObject = PerfObjectCollector.startNew(PreConditions.class.getName() + ".shred");

		try {

			this.clearCache();

			// Before and after snapshots are logged only when the precondition data is in view
			// type 0.
			boolean log = this.data.getViewType() == APDataCollection.VIEW_CURRENT;
			if (log) {
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.finest("PreConditions before update by product: ");
					LOGGER.finest(this.getPersistedDataAsString());
				}
			}

			this.getTransaction();
			TransactionDefinitionProvider tdp = this.transaction.getTransactionDefinitionProvider();

			Set<String> pcFieldIds = tdp.getPreConditionFieldNames();

			// A null field name set is an error; an empty set simply transfers nothing.
			if (pcFieldIds == null) {
				throw new IllegalStateException(
						"Use of the method PreConditions.shred() requires a TDP which implements the method TransactionDefinitionProvider.getPreConditionFieldNames() which returns a valid precondition field id set.");
			}

			for (Iterator<String> pcFieldIdsIt = pcFieldIds.iterator(); pcFieldIdsIt.hasNext();) {

				String preConditionFieldName = pcFieldIdsIt.next();
				FieldElement fieldElement = this.getFieldElement(preConditionFieldName);

				String preConditionFieldXPath = this.normalizePersistableField(preConditionFieldName);

				// Names that resolve to no precondition path are skipped, not treated as errors.
				if (preConditionFieldXPath == null) {
					if (log && LOGGER.isLoggable(Level.FINER)) {
						LOGGER.finer("PreCondition field: '" + preConditionFieldName
								+ "' is not recognized in precondition schema. Transfer of corrsponding ACORD data value was "
								+ "not processed. Assuming that field is either transient or not modeled in precondition schema.");

					}

					continue;
				}

				// The work data path defaults to the precondition path and is replaced by the
				// field element's field id when the transaction defines one.
				String acordFieldXPath = preConditionFieldXPath;
				if (fieldElement != null) {
					acordFieldXPath = fieldElement.getFieldId();
				}

				APDataCollection.FieldId acordFieldXPathFieldId = new APDataCollection.FieldId();
				acordFieldXPathFieldId.parseFieldId(acordFieldXPath);
				APDOMMetaInfo acordMetaInfo = workItemData.getMetaInfo(acordFieldXPathFieldId.getAliasElementPath());

				APDataCollection.FieldId preConditionFieldXPathFieldId = new APDataCollection.FieldId();
				preConditionFieldXPathFieldId.parseFieldId(preConditionFieldXPath);
				String attributeName = preConditionFieldXPathFieldId.getAttributeName();

				IView relatedView = this.getRelatedView(fieldElement);

				// A field with neither schema meta info in the work data nor a related view has no
				// source to copy from and is skipped.
				if (acordMetaInfo == null && relatedView == null) {
					if (log && LOGGER.isLoggable(Level.FINER)) {
						LOGGER.finer("PreCondition field: '" + preConditionFieldName
								+ "' cannot be reconciled to corresponding ACORD XPath ");
					}

					continue;
				}

				if (this.isRepeatingField(preConditionFieldXPath, preConditionFieldName)) {

					// REMOVE any product values which have been removed downstream...

					ElementPathExpression preConditionElementPath = new ElementPathExpression(preConditionFieldXPathFieldId.getAliasElementPath());
					ElementPathExpression acordElementPath = this.buildXPathForField(
							relatedView,
							acordFieldXPathFieldId.getAliasElementPath(),
							workItemData);

					int pcEntries = getCount(this.data, preConditionElementPath);
					int acordEntries = getCount(workItemData, acordElementPath);

					// When the precondition data holds more occurrences than the work data, every
					// precondition occurrence is deleted, not only the surplus, and the copy loop
					// below rebuilds them. For example 3 precondition entries against 2 work data
					// entries deletes all 3 and then copies 2 back.
					if (pcEntries > acordEntries) {

						IdIterator pcIt = new IdIterator(preConditionElementPath, this.data.getName());

						Stack<int[]> deleteEntries = new Stack<int[]>();

						// We need to collect the set of entries to be deleted first
						// to prevent index shifting on subordinate elements from disrupting the
						// collection of PE data delete points. If we don't first collect delete points
						// we end up with missed deletions.
						int[] indices = null;
						// Each index array is cloned before it is pushed, so the stack keeps its
						// own copy of every delete point whatever the iterator does with the array
						// it returns.
						while ((indices = pcIt.findNext(this.data)) != null) {
							deleteEntries.push(indices.clone());
						}

						// Popping the stack deletes the last occurrence first, so removing an
						// entry never shifts the index of one still waiting to be deleted; with
						// delete points [0], [1], [2] the order is [2], [1], [0].
						while (!deleteEntries.isEmpty()) {

							final int[] deletePoint = deleteEntries.pop();
							// A failure on one delete point is logged and the remaining delete
							// points are still processed.
							try {
								// Attribute fields are removed directly on the data, without going
								// through the related view.
								if (attributeName != null) {
									this.data.deleteAttribute(preConditionFieldXPathFieldId.getAliasElementPath(), deletePoint, attributeName);
								} else {
									deleteDataCollectionValue(this.data, preConditionFieldXPathFieldId.getAliasElementPath(),
											deletePoint, this.getRelatedView(fieldElement));
								}

								if (log && LOGGER.isLoggable(Level.FINEST)) {
									LOGGER.finest("Deleting precondition element/attribute: '"
											+ this.buildQualifiedXPath(preConditionFieldXPath, deletePoint) + "'.");
								}
							} catch (RuntimeException rte) {
								ExceptionLogger.log(rte, this.getClass(), "shred");
							}
						}
					}

					// ADD any product values with indices not present in the pre condition
					// data instance...

					IdIterator it = new IdIterator(acordElementPath, workItemData.getName());

					int[] indices = null;

					// Every occurrence in the work data is copied at its own indices; copyField
					// removes the precondition value wherever the work data value is absent.
					while ((indices = it.findNext(workItemData)) != null) {

						this.copyField(workItemData, preConditionFieldXPath, acordFieldXPath, indices, fieldElement);

					}

				} else {

					this.copyField(workItemData, preConditionFieldXPath, acordFieldXPath, null, fieldElement);

				}
			}

			// Empty aggregates are pruned only when something was written, so an untouched
			// collection is not walked.
			if (this.data.isDirty()) {

				EmptyAggregateRemover emptyAggregateRemover = new PreserveAttributesEmptyAggregateRemover();
				emptyAggregateRemover.removeEmptyAggregates(this.data);

				if (log) {
					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.finest("PreConditions after update by product: ");
						LOGGER.finest(this.getPersistedDataAsString());
					}
				}
			} else {
				if (log) {
					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.finest("No updates applied to precondition data store by product.");
					}
				}
			}

		} finally {
			perfObject.stop();
		}

	}

	/**
	 * @param isTransient
	 *            the isTransient to set
	 */
	public final void setTransient(boolean isTransient) {
		this.isTransient = isTransient;
	}

	/**
	 * @return the isTransient
	 */
	public final boolean isTransient() {
		return this.isTransient;
	}

	/**
	 * Returns a preloaded set of variables that apply to all runtime eligible index
	 * contexts in rules within the current transaction / work data.
	 *
	 * @return a preloaded set of variables that apply to all runtime eligible index
	 *         contexts in rules within the current transaction / work data.
	 */
	public final XPathVariables getXPathVariables() {
		return this.xPathVariables;
	}

	/*
	 *
	 * This method determines if the precondition data collection schema name
	 * matches the name of the schema utilized by the defined transaction.
	 */
	public final boolean sharesSchemaWithRelatedTransaction() {

		// Reads the transactionId field directly, so an id present only in control data is not
		// looked up here.
		String transactionSchemaName = Transaction.getNormalizedTarget(this.transactionId, this.version);
		return this.dataCollectionName.equals(transactionSchemaName);
	}

	/**
	 * These handlers do nothing here; the inner monitor calls them so subclasses can react to work
	 * data access.
	 */
	@Override
	public void onRead(APDataCollection dataCollection, FieldId fieldId, Element element,
			int[] index, String value, ElementPathExpression governingElementPath) {
		// Intentionally left blank

	}

	@Override
	public void onUpdate(APDataCollection dataCollection, FieldId fieldId, Element element,
			int[] index, String value, ElementPathExpression governingElementPath) {
		// Intentionally left blank

	}

	@Override
	public void onDelete(APDataCollection dataCollection, FieldId fieldId, Element element,
			int[] index) {
		// Intentionally left blank

	}

	@Override
	public boolean managesIdAttributes() {
		return false;
	}

	/**
	 * This instance never reports itself active; the inner monitor keeps its own flag.
	 */
	public boolean isActive() {
		return false;
	}

	public void setIsActive(boolean isActive) {
		// Intentionally left blank

	}

	public final PreConditionsCacheKey createCacheKey(String preConditionFieldName) {

		FieldElement fieldElement = this.getFieldElement(preConditionFieldName);
		IView view = this.getRelatedView(fieldElement);
		String preConditionXPath = this.validateFieldName(preConditionFieldName, view);

		// Unlike internal reads, this key is built from the current indices and this instance
		// rather than a view type.
		return PreConditionsCacheKey.create(preConditionXPath, this.getCurrentIndices(preConditionXPath), this);
	}

	public final Object getCachedValue(PreConditionsCacheKey cacheKey) {
		return this.internalCache.get(cacheKey);
	}

	public final Object putCachedValue(PreConditionsCacheKey cacheKey, Object value) {
		return this.internalCache.put(cacheKey, value);
	}

	public void clearCache() {
		this.internalCache.clear();
	}

	protected final Map<PreConditionsCacheKey, Object> getCacheContents() {
		// A copy, so callers can hold it across clearCache calls.
		return new HashMap<PreConditionsCacheKey, Object>(this.internalCache);
	}

	protected final void replaceCacheContents(Map<PreConditionsCacheKey, Object> replacement) {

		// Existing entries are dropped first, so the cache ends up holding exactly the
		// replacement.
		this.clearCache();

		this.internalCache.putAll(replacement);
	}

}
