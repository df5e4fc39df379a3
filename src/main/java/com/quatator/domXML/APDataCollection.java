package com.quatator.domXML;

import com.quatator.domXML.changemanagement.MergeManager;
import com.quatator.domXML.changemanagement.ids.IIdAttributePreserver;
import com.quatator.domXML.transform.IAPDataCollectionTransformer;
import com.quatator.domXML.transform.TargetFormat;
import com.quatator.domXML.transform.TransformerResourceProvider;
import com.quatator.domXML.visitor.IAPDataCollectionVisitor;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.domXML.widgets.PolicyType;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.security.encryption.EncryptionHelper;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.xml.XMLOutputterFactory;
import com.quatator.xpath.XPathException;
import com.quatator.xpath.XPathExpression;
import com.quatator.xpath.XPathVariables;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.output.XMLOutputter;

/**
 * The data of a work item: an XML document (JDOM 2) named after its root element, addressed by
 * element paths relative to the root (see {@link ElementPathExpression}) and field ids (an
 * element path, optionally ending in <code>.@attribute</code>).
 * <p>
 * An id array gives, in order, the zero based index of each <em>repeating</em> level of a path
 * (repeating as the collection's schema says, see {@link APDOMFactory}); a repeating level
 * without index stands for all its elements (counts, deletes) or the first one (reads). A
 * position predicate overrides the index of its level.
 * <p>
 * The collection holds one document per view type: 0 the current document, 1 the previous
 * (last committed) one, 2 the original one, 4 the ACORD standard form, 6 the upload writer's
 * copy. Every access works on the document of the current view type.
 */
public class APDataCollection implements Cloneable {

	private static final Logger logger = LoggingManager.getLogger(APDataCollection.class.getPackage().getName());

	/** No view change. */
	public static final int NO_VIEW = -1;

	/** The current document. */
	public static final int VIEW_CURRENT = 0;

	/** The document as last committed. */
	public static final int VIEW_PREVIOUS = 1;

	/** The original document, the base of change detection. */
	public static final int VIEW_ORIGINAL = 2;

	private static final String[] VIEW_DESCRIPTIONS = {"VIEW_CURRENT_DOCUMENT", "VIEW_PREVIOUS_DOCUMENT",
		"VIEW_ORIGINAL_DOCUMENT", "VIEW_3_DOCUMENT", "VIEW_ACORD_STANDARD_DOCUMENT", "VIEW_5_DOCUMENT",
		"VIEW_UPLOAD_WRITER_DOCUMENT"};

	/** Property telling whether new collections keep <code>id</code> attributes on their aggregates. */
	public static final String AUTO_MAINTAIN_ID_ATTRIBUTES_PROPERTY = "auto_maintain_id_attributes";

	/** Element paths (without predicates) of the fields encrypted at rest. */
	private static final Set<String> ENCRYPTION_FIELDS = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private final String name;

	private Document[] documents = new Document[VIEW_DESCRIPTIONS.length];

	private int viewType = VIEW_CURRENT;

	private int id;

	private boolean dirty;

	private boolean persisted;

	private APDate persistTime;

	/** Last numeric id handed out by {@link #generateUID()}; -1 until read from the documents. */
	private long lastUsedUIDValue = -1;

	private boolean autoMaintainIdAttributes;

	private IFieldAccessMonitor fieldAccessMonitor;

	private IIdAttributePreserver idPreserver;

	private LOBCode lobCode;

	/** Number of changes made, to know when the merge manager is stale. */
	private long modificationCount;

	private MergeManager mergeManager;

	private long mergeManagerModificationCount;

	/**
	 * A field: an element path, optionally followed by <code>.@attribute</code>.
	 */
	public static class FieldId {

		private String aliasElementPath;

		private String attributeName;

		private ElementPathExpression elementPathExpression;

		/**
		 * Parses a field id.
		 *
		 * @param fieldId the field id
		 * @return the field
		 * @throws IllegalArgumentException if the text is not a field id
		 */
		public static FieldId acquire(String fieldId) {
			FieldId parsed = new FieldId().parseFieldId(fieldId);
			if (parsed == null) {
				throw new IllegalArgumentException("Not a field id: '" + fieldId + "'");
			}
			return parsed;
		}

		/**
		 * Makes this instance the given field.
		 *
		 * @param fieldId the field id
		 * @return this, or null when the text is not a field id (empty, an XPath or unbalanced)
		 */
		public FieldId parseFieldId(String fieldId) {
			if (fieldId == null || fieldId.trim().isEmpty() || XPathExpression.containsXPath(fieldId)) {
				return null;
			}
			String path = fieldId.trim();
			String attribute = null;
			int depth = 0;
			int split = -1;
			for (int ix = 0; ix < path.length(); ix++) {
				char c = path.charAt(ix);
				depth += c == '[' ? 1 : c == ']' ? -1 : 0;
				if (depth == 0 && c == '@' && (ix == 0 || path.charAt(ix - 1) == '.')) {
					split = ix;
				}
			}
			if (split >= 0) {
				attribute = path.substring(split + 1);
				path = split == 0 ? "" : path.substring(0, split - 1);
				if (attribute.isEmpty() || attribute.indexOf('.') >= 0 || attribute.indexOf('[') >= 0) {
					return null;
				}
			}
			try {
				this.elementPathExpression = new ElementPathExpression(path);
			} catch (IllegalArgumentException e) {
				return null;
			}
			this.aliasElementPath = path;
			this.attributeName = attribute;
			return this;
		}

		/**
		 * @return the element path, as written (with its predicates)
		 */
		public String getAliasElementPath() {
			return this.aliasElementPath;
		}

		/**
		 * @return the attribute name, null for an element field
		 */
		public String getAttributeName() {
			return this.attributeName;
		}

		/**
		 * @return true for an attribute field
		 */
		public boolean isAttribute() {
			return this.attributeName != null;
		}

		/**
		 * @return the element path parsed
		 */
		public ElementPathExpression getElementPathExpression() {
			return this.elementPathExpression;
		}

		@Override
		public String toString() {
			return this.attributeName == null ? this.aliasElementPath
					: (this.aliasElementPath.isEmpty() ? "@" : this.aliasElementPath + ".@") + this.attributeName;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof FieldId && String.valueOf(obj).equals(toString());
		}

		@Override
		public int hashCode() {
			return String.valueOf(toString()).hashCode();
		}
	}

	/**
	 * Creates a collection holding a document, as current and previous document.
	 *
	 * @param name the collection name (the root element name of its documents)
	 * @param document the document
	 */
	public APDataCollection(String name, Document document) {
		this.name = name;
		this.documents[VIEW_CURRENT] = document;
		this.documents[VIEW_PREVIOUS] = document == null ? null : document.clone();
		this.autoMaintainIdAttributes = AppProperties.getAppProperties()
				.getTrueFalseBooleanProperty(AUTO_MAINTAIN_ID_ATTRIBUTES_PROPERTY, false);
	}

	// ------------------------------------------------------------------ identity and state

	/**
	 * @return the collection name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the work item id
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * @param id the work item id
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @param id the work item id, null for 0
	 */
	public void setId(Integer id) {
		this.id = id == null ? 0 : id.intValue();
	}

	/**
	 * @return true when changed since loaded or last committed
	 */
	public boolean isDirty() {
		return this.dirty;
	}

	/**
	 * @param dirty the changed flag
	 */
	public void setDirtyFlag(boolean dirty) {
		this.dirty = dirty;
		if (dirty) {
			this.modificationCount++;
		}
	}

	/**
	 * @return true when stored in the database
	 */
	public boolean getIsPersisted() {
		return this.persisted;
	}

	/**
	 * @param persisted whether stored in the database
	 */
	public void setIsPersisted(boolean persisted) {
		this.persisted = persisted;
	}

	/**
	 * @return when last stored, null if never
	 */
	public APDate getPersistTime() {
		return this.persistTime;
	}

	/**
	 * @param persistTime when last stored
	 */
	public void setPersistTime(APDate persistTime) {
		this.persistTime = persistTime;
	}

	/**
	 * @return the line of business: the one set, or else the <code>LOBCd</code> of the policy
	 *         aggregate (or of the first one found); null when none
	 */
	public LOBCode getLobCode() {
		if (this.lobCode != null) {
			return this.lobCode;
		}
		PolicyType policyType = new PolicyType(this);
		String code = null;
		if (policyType.getPolicyAggregateElementPath() != null) {
			code = getFieldValue(policyType.getPolicyAggregateElementPath() + ".LOBCd", null);
		}
		Element root = getRootElement();
		if (code == null && root != null) {
			for (Element element : root.getDescendants(Filters.element("LOBCd", root.getNamespace()))) {
				code = element.getTextTrim();
				break;
			}
		}
		return code == null || code.isEmpty() ? null : LOBCode.getLOBType(code);
	}

	/**
	 * @param lobCode the line of business
	 */
	public void setLobCode(LOBCode lobCode) {
		this.lobCode = lobCode;
	}

	// ------------------------------------------------------------------ views and documents

	/**
	 * @param viewType a view type
	 * @return its description, e.g. <code>VIEW_ORIGINAL_DOCUMENT</code>
	 */
	public static String getViewTypeDescription(int viewType) {
		return viewType >= 0 && viewType < VIEW_DESCRIPTIONS.length ? VIEW_DESCRIPTIONS[viewType] : "NO_VIEW";
	}

	/**
	 * @param description a view type description
	 * @return the view type, -1 when unknown
	 */
	public static int getViewTypeFromDescription(String description) {
		for (int ix = 0; ix < VIEW_DESCRIPTIONS.length; ix++) {
			if (VIEW_DESCRIPTIONS[ix].equals(description)) {
				return ix;
			}
		}
		return -1;
	}

	/**
	 * @return the description of the current view type
	 */
	public String getViewTypeDescription() {
		return getViewTypeDescription(this.viewType);
	}

	/**
	 * @return the current view type
	 */
	public int getViewType() {
		return this.viewType;
	}

	/**
	 * Makes another view type current.
	 *
	 * @param viewType the view type
	 * @return the view type current before
	 */
	public int changeViewType(int viewType) {
		if (viewType < 0 || viewType >= this.documents.length) {
			throw new IllegalArgumentException("Unknown view type: " + viewType);
		}
		int previous = this.viewType;
		this.viewType = viewType;
		return previous;
	}

	/**
	 * @return the document of the current view type
	 */
	public Document getDocument() {
		return this.documents[this.viewType];
	}

	/**
	 * @return the document of the current view type
	 */
	public Document getCurrentDocument() {
		return getDocument();
	}

	/**
	 * @param viewType a view type
	 * @return the document of that view type, null when none
	 */
	public Document getDocument(int viewType) {
		return this.documents[viewType];
	}

	/**
	 * @param viewType a view type
	 * @return true when that view type has a document
	 */
	public boolean isDocumentAvailable(int viewType) {
		return viewType >= 0 && viewType < this.documents.length && this.documents[viewType] != null;
	}

	/**
	 * @return the root element of the current document, null when there is none
	 */
	public Element getRootElement() {
		Document document = getDocument();
		return document == null || !document.hasRootElement() ? null : document.getRootElement();
	}

	/**
	 * Replaces the document of the current view type.
	 *
	 * @param document the document
	 */
	public void setDocument(Document document) {
		setDocument(document, this.viewType, false);
	}

	/**
	 * Replaces the document of a view type.
	 *
	 * @param document the document, null to remove it
	 * @param viewType the view type
	 * @param markDirty true to mark the collection changed
	 */
	public void setDocument(Document document, int viewType, boolean markDirty) {
		this.documents[viewType] = document;
		if (this.lastUsedUIDValue >= 0) {
			raiseLastUsedUIDValue(document);
		}
		this.modificationCount++;
		if (markDirty) {
			setDirtyFlag(true);
		}
	}

	/**
	 * @return true when an original document is held
	 */
	public boolean hasOriginalDocument() {
		return this.documents[VIEW_ORIGINAL] != null;
	}

	/**
	 * Sets the original document without marking the collection changed.
	 *
	 * @param document the document, null to remove it
	 */
	public void setOriginalDocument(Document document) {
		setOriginalDocument(document, false);
	}

	/**
	 * Sets the original document.
	 *
	 * @param document the document, null to remove it
	 * @param markDirty true to mark the collection changed
	 */
	public void setOriginalDocument(Document document, boolean markDirty) {
		setDocument(document, VIEW_ORIGINAL, markDirty);
	}

	/**
	 * Accepts the changes: the current document becomes the previous document too.
	 */
	public void commit() {
		Document current = this.documents[VIEW_CURRENT];
		this.documents[VIEW_PREVIOUS] = current == null ? null : current.clone();
		this.dirty = false;
	}

	/**
	 * Drops the changes made since the last commit.
	 */
	public void rollback() {
		Document previous = this.documents[VIEW_PREVIOUS];
		if (previous != null) {
			this.documents[VIEW_CURRENT] = previous.clone();
			this.modificationCount++;
		}
		this.dirty = false;
	}

	// ------------------------------------------------------------------ fields

	/**
	 * Parses a field id.
	 *
	 * @param fieldId the field id
	 * @return the field, null when the text is not a field id
	 */
	public FieldId parseFieldId(String fieldId) {
		return new FieldId().parseFieldId(fieldId);
	}

	/**
	 * @param elementPath an element path
	 * @return its meta info in this collection's schema, see {@link APDOMFactory#getMetaInfo}
	 */
	public APDOMMetaInfo getMetaInfo(String elementPath) {
		return APDOMFactory.getMetaInfo(this.name, elementPath);
	}

	/**
	 * Reads a field.
	 *
	 * @param fieldId the field
	 * @param idArray the indices of the repeating levels, may be null
	 * @param defaultValue returned when the field is absent
	 * @return the text of the element or the attribute value
	 */
	public String getFieldValue(FieldId fieldId, int[] idArray, String defaultValue) {
		Element element = first(fieldId.getElementPathExpression(), idArray);
		if (element == null) {
			return defaultValue;
		}
		String value = fieldId.isAttribute() ? element.getAttributeValue(fieldId.getAttributeName()) : element.getText();
		if (value == null) {
			return defaultValue;
		}
		if (this.fieldAccessMonitor != null) {
			this.fieldAccessMonitor.onRead(this, fieldId, element, idArray, value, fieldId.getElementPathExpression());
		}
		return value;
	}

	/**
	 * @see #getFieldValue(FieldId, int[], String)
	 * @return the value, or the default also when the text is not a field id
	 */
	public String getFieldValue(String fieldId, int[] idArray, String defaultValue) {
		FieldId field = parseFieldId(fieldId);
		return field == null ? defaultValue : getFieldValue(field, idArray, defaultValue);
	}

	/** @see #getFieldValue(FieldId, int[], String) */
	public String getFieldValue(String fieldId, String defaultValue) {
		return getFieldValue(fieldId, (int[]) null, defaultValue);
	}

	/** @see #getFieldValue(FieldId, int[], String) */
	public String getFieldValue(String fieldId, int index, String defaultValue) {
		return getFieldValue(fieldId, new int[] {index}, defaultValue);
	}

	/** @see #getFieldValue(FieldId, int[], String) */
	public String getFieldValue(String fieldId, int index1, int index2, String defaultValue) {
		return getFieldValue(fieldId, new int[] {index1, index2}, defaultValue);
	}

	/**
	 * @param fieldId the field
	 * @return the text of the field, null when absent
	 */
	public String getElementText(String fieldId) {
		return getFieldValue(fieldId, (int[]) null, null);
	}

	/**
	 * @param fieldId the field
	 * @param idArray the indices of the repeating levels
	 * @return the text of the field, null when absent
	 */
	public String getElementText(String fieldId, int[] idArray) {
		return getFieldValue(fieldId, idArray, null);
	}

	/**
	 * Sets a field, creating the elements it needs.
	 *
	 * @param fieldId the field
	 * @param idArray the indices of the repeating levels, may be null
	 * @param value the value; null removes an attribute and empties an element
	 * @throws IllegalArgumentException when the path is not valid for this collection
	 */
	public void setFieldValue(FieldId fieldId, int[] idArray, String value) {
		APDOMFactory.validateElementPath(this.name, fieldId.toString());
		Element element = ensure(fieldId.getElementPathExpression(), idArray, false);
		if (!fieldId.isAttribute()) {
			element.setText(value);
		} else if (value == null) {
			element.removeAttribute(fieldId.getAttributeName());
		} else {
			element.setAttribute(fieldId.getAttributeName(), value);
		}
		setDirtyFlag(true);
		if (this.fieldAccessMonitor != null) {
			this.fieldAccessMonitor.onUpdate(this, fieldId, element, idArray, value, fieldId.getElementPathExpression());
		}
	}

	/** @see #setFieldValue(FieldId, int[], String) */
	public void setFieldValue(String fieldId, int[] idArray, String value) {
		setFieldValue(FieldId.acquire(fieldId), idArray, value);
	}

	/** @see #setFieldValue(FieldId, int[], String) */
	public void setFieldValue(String fieldId, String value) {
		setFieldValue(fieldId, (int[]) null, value);
	}

	/** @see #setFieldValue(FieldId, int[], String) */
	public void setFieldValue(String fieldId, int index, String value) {
		setFieldValue(fieldId, new int[] {index}, value);
	}

	/**
	 * @param elementPath an element path
	 * @param idArray the indices of the repeating levels, may be null
	 * @param attributeName the attribute
	 * @return the attribute value of the first matching element, null when absent
	 */
	public String getAttributeText(ElementPathExpression elementPath, int[] idArray, String attributeName) {
		Element element = first(elementPath, idArray);
		return element == null ? null : element.getAttributeValue(attributeName);
	}

	/** @see #getAttributeText(ElementPathExpression, int[], String) */
	public String getAttributeText(String elementPath, int[] idArray, String attributeName) {
		return getAttributeText(new ElementPathExpression(elementPath), idArray, attributeName);
	}

	/** @see #getAttributeText(ElementPathExpression, int[], String) */
	public String getAttributeText(String elementPath, int index, String attributeName) {
		return getAttributeText(elementPath, new int[] {index}, attributeName);
	}

	/** @see #getAttributeText(ElementPathExpression, int[], String) */
	public String getAttributeText(String elementPath, String attributeName) {
		return getAttributeText(elementPath, (int[]) null, attributeName);
	}

	/**
	 * Sets an attribute, creating the elements it needs.
	 *
	 * @param elementPath the element path
	 * @param idArray the indices of the repeating levels, may be null
	 * @param attributeName the attribute
	 * @param value the value
	 */
	public void setAttributeText(String elementPath, int[] idArray, String attributeName, String value) {
		setFieldValue(FieldId.acquire(ElementPathExpression.buildNextElementPath(elementPath, "@" + attributeName)), idArray, value);
	}

	/** @see #setAttributeText(String, int[], String, String) */
	public void setAttributeText(String elementPath, int index, String attributeName, String value) {
		setAttributeText(elementPath, new int[] {index}, attributeName, value);
	}

	/** @see #setAttributeText(String, int[], String, String) */
	public void setAttributeText(String elementPath, String attributeName, String value) {
		setAttributeText(elementPath, (int[]) null, attributeName, value);
	}

	/**
	 * Removes an attribute of the first matching element.
	 *
	 * @param elementPath the element path
	 * @param idArray the indices of the repeating levels, may be null
	 * @param attributeName the attribute
	 */
	public void deleteAttribute(String elementPath, int[] idArray, String attributeName) {
		Element element = first(new ElementPathExpression(elementPath), idArray);
		if (element != null && element.removeAttribute(attributeName)) {
			setDirtyFlag(true);
		}
	}

	/**
	 * Replaces the text of the elements of a field with its encryption.
	 *
	 * @param fieldId the field (an element path)
	 * @param idArray the indices of the repeating levels, may be null
	 */
	public void encryptElementText(String fieldId, int[] idArray) {
		for (Element element : resolve(FieldId.acquire(fieldId).getElementPathExpression(), idArray)) {
			String text = element.getText();
			if (!text.isEmpty()) {
				element.setText(EncryptionHelper.get().encrypt(text));
				setDirtyFlag(true);
			}
		}
	}

	/**
	 * Registers a field as encrypted at rest.
	 *
	 * @param elementPath the field's element path
	 */
	public static void registerEncryptionField(ElementPathExpression elementPath) {
		ENCRYPTION_FIELDS.add(elementPath.getExpressionWithOnlyElementHierarchy());
	}

	/**
	 * @param elementPath a field's element path
	 * @return true when the field is registered as encrypted at rest
	 */
	public static boolean shouldFieldEncrypted(ElementPathExpression elementPath) {
		return ENCRYPTION_FIELDS.contains(elementPath.getExpressionWithOnlyElementHierarchy());
	}

	// ------------------------------------------------------------------ elements

	/**
	 * @param fieldId a field or element path
	 * @param idArray the indices of the repeating levels, may be null
	 * @return true when the field exists
	 */
	public boolean exists(FieldId fieldId, int[] idArray) {
		return count(fieldId, idArray) > 0;
	}

	/** @see #exists(FieldId, int[]) */
	public boolean exists(ElementPathExpression elementPath, int[] idArray) {
		return first(elementPath, idArray) != null;
	}

	/** @see #exists(FieldId, int[]) */
	public boolean exists(String fieldId, int[] idArray) {
		return getCount(fieldId, idArray) > 0;
	}

	/** @see #exists(FieldId, int[]) */
	public boolean exists(String fieldId, int index) {
		return exists(fieldId, new int[] {index});
	}

	/** @see #exists(FieldId, int[]) */
	public boolean exists(String fieldId) {
		return exists(fieldId, (int[]) null);
	}

	/**
	 * Counts the elements of a path; repeating levels without index count all their elements.
	 *
	 * @param elementPath the element path
	 * @param idArray the indices of the leading repeating levels, may be null
	 * @return the number of matching elements
	 */
	public int getCount(ElementPathExpression elementPath, int[] idArray) {
		return resolve(elementPath, idArray).size();
	}

	/**
	 * @see #getCount(ElementPathExpression, int[])
	 * @return the count, 0 also when the text is not a field id
	 */
	public int getCount(String fieldId, int[] idArray) {
		FieldId field = parseFieldId(fieldId);
		return field == null ? 0 : count(field, idArray);
	}

	/** @see #getCount(ElementPathExpression, int[]) */
	public int getCount(String fieldId, int index) {
		return getCount(fieldId, new int[] {index});
	}

	/** @see #getCount(ElementPathExpression, int[]) */
	public int getCount(String fieldId) {
		return getCount(fieldId, (int[]) null);
	}

	private int count(FieldId fieldId, int[] idArray) {
		int count = 0;
		for (Element element : resolve(fieldId.getElementPathExpression(), idArray)) {
			if (!fieldId.isAttribute() || element.getAttribute(fieldId.getAttributeName()) != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Adds a new element at the end of a path, after its siblings of the same name, creating the
	 * parents it needs.
	 *
	 * @param elementPath the element path
	 * @param idArray the indices of the parents' repeating levels, may be null
	 * @return the index of the new element among its siblings of the same name
	 */
	public int addElement(ElementPathExpression elementPath, int[] idArray) {
		APDOMFactory.validateElementPath(this.name, elementPath.getExpressionWithOnlyElementHierarchy());
		Element element = ensure(elementPath, idArray, true);
		setDirtyFlag(true);
		return element.getParentElement().getChildren(element.getName(), element.getNamespace()).indexOf(element);
	}

	/** @see #addElement(ElementPathExpression, int[]) */
	public int addElement(String elementPath) {
		return addElement(new ElementPathExpression(elementPath), null);
	}

	/**
	 * @see #addElement(ElementPathExpression, int[])
	 * @param index the index of the first repeating parent level, negative for none
	 */
	public int addElement(String elementPath, int index) {
		return addElement(new ElementPathExpression(elementPath), index < 0 ? null : new int[] {index});
	}

	/**
	 * Adds a new element holding text at the end of a path.
	 *
	 * @param elementPath the element path
	 * @param text the text
	 */
	public void addElementText(String elementPath, String text) {
		ElementPathExpression path = new ElementPathExpression(elementPath);
		APDOMFactory.validateElementPath(this.name, path.getExpressionWithOnlyElementHierarchy());
		ensure(path, null, true).setText(text);
		setDirtyFlag(true);
	}

	/**
	 * Deletes every element matching a path (or, for an attribute field, the attribute).
	 *
	 * @param elementPath the element path
	 * @param idArray the indices of the repeating levels, may be null
	 */
	public void deleteElement(ElementPathExpression elementPath, int[] idArray) {
		deleteElementIfExists(elementPath, idArray);
	}

	/** @see #deleteElement(ElementPathExpression, int[]) */
	public void deleteElement(String fieldId, int[] idArray) {
		FieldId field = FieldId.acquire(fieldId);
		if (field.isAttribute()) {
			deleteAttribute(field.getAliasElementPath(), idArray, field.getAttributeName());
		} else {
			deleteElementIfExists(field.getElementPathExpression(), idArray);
		}
	}

	/** @see #deleteElement(ElementPathExpression, int[]) */
	public void deleteElement(String fieldId, int index) {
		deleteElement(fieldId, new int[] {index});
	}

	/** @see #deleteElement(ElementPathExpression, int[]) */
	public void deleteElement(String fieldId) {
		deleteElement(fieldId, (int[]) null);
	}

	/**
	 * Deletes every element matching a path.
	 *
	 * @param elementPath the element path
	 * @param idArray the indices of the repeating levels, may be null
	 * @return true when something was deleted
	 */
	public boolean deleteElementIfExists(ElementPathExpression elementPath, int[] idArray) {
		List<Element> elements = resolve(elementPath, idArray);
		FieldId fieldId = null;
		for (Element element : elements) {
			if (element.getParentElement() == null) {
				continue;
			}
			element.detach();
			setDirtyFlag(true);
			if (this.fieldAccessMonitor != null) {
				fieldId = fieldId != null ? fieldId : FieldId.acquire(elementPath.getExpressionWithAllPredicates());
				this.fieldAccessMonitor.onDelete(this, fieldId, element, idArray);
			}
		}
		return !elements.isEmpty();
	}

	/** @see #deleteElementIfExists(ElementPathExpression, int[]) */
	public boolean deleteElementIfExists(String elementPath) {
		return deleteElementIfExists(new ElementPathExpression(elementPath), null);
	}

	/**
	 * Finds the indices of the first element matching a path.
	 *
	 * @param elementPath the element path, predicates included
	 * @param idArray known indices of leading repeating levels, may be null
	 * @return the indices of every repeating level of the element, null when none matches
	 */
	public int[] normalizeXPathExpressionToIdArray(ElementPathExpression elementPath, int[] idArray) {
		Element element = first(elementPath, idArray);
		return element == null ? null : computeIdArray(element);
	}

	/**
	 * @param elementPath an element path
	 * @return the indices of every element matching the path, in document order
	 */
	public List<int[]> createIndexTraversalBasis(ElementPathExpression elementPath) {
		List<int[]> indices = new ArrayList<int[]>();
		for (Element element : resolve(elementPath, null)) {
			indices.add(computeIdArray(element));
		}
		return indices;
	}

	/** @see #createIndexTraversalBasis(ElementPathExpression) */
	public List<int[]> createIndexTraversalBasis(String elementPath) {
		return createIndexTraversalBasis(new ElementPathExpression(elementPath));
	}

	/** @see #createIndexTraversalBasis(ElementPathExpression) */
	public Iterator<int[]> createIndexIterator(String elementPath) {
		return createIndexTraversalBasis(elementPath).iterator();
	}

	/** @see #createIndexTraversalBasis(ElementPathExpression) */
	public Iterator<int[]> createIndexIterator(ElementPathExpression elementPath) {
		return createIndexTraversalBasis(elementPath).iterator();
	}

	/**
	 * @param elementPath an element path
	 * @return the aggregates matching the path, in document order
	 */
	public List<Aggregate> createAggregateTraversalBasis(String elementPath) {
		return aggregates(resolve(new ElementPathExpression(elementPath), null));
	}

	/**
	 * @param elementPath an element path
	 * @return the first aggregate matching the path, null when none
	 */
	public Aggregate selectSingleNode(ElementPathExpression elementPath) {
		Element element = first(elementPath, null);
		return element == null ? null : new Aggregate(this, element);
	}

	/**
	 * Selects aggregates by an XPath (evaluated on the document) or an element path.
	 *
	 * @param expression the XPath or element path
	 * @return the selected elements as aggregates
	 * @throws XPathException if the XPath is not valid
	 */
	public List<Aggregate> selectNodes(String expression) throws XPathException {
		if (!XPathExpression.containsXPath(expression)) {
			return createAggregateTraversalBasis(expression);
		}
		List<Element> elements = new ArrayList<Element>();
		for (Object node : select(XPathExpression.get(expression), null)) {
			if (node instanceof Element) {
				elements.add((Element) node);
			}
		}
		return aggregates(elements);
	}

	/**
	 * Evaluates an XPath on the current document.
	 *
	 * @param xPath the expression
	 * @param variables the values of the variables it refers to, may be null
	 * @return the selected items
	 * @throws XPathException if the evaluation fails
	 */
	public List<?> select(XPathExpression<?> xPath, XPathVariables variables) throws XPathException {
		return xPath.evaluate(getDocument(), variables);
	}

	private List<Aggregate> aggregates(List<Element> elements) {
		List<Aggregate> aggregates = new ArrayList<Aggregate>(elements.size());
		for (Element element : elements) {
			aggregates.add(new Aggregate(this, element));
		}
		return aggregates;
	}

	/**
	 * Lets a visitor visit every element of the current document below the root, depth first.
	 *
	 * @param visitor the visitor
	 */
	public void accept(IAPDataCollectionVisitor visitor) {
		Element root = getRootElement();
		if (root != null) {
			visit(visitor, root, null);
		}
	}

	private void visit(IAPDataCollectionVisitor visitor, Element parent, String parentPath) {
		for (Element child : new ArrayList<Element>(parent.getChildren())) {
			String path = ElementPathExpression.buildNextElementPath(parentPath, child.getName());
			if (visitor.visit(this, child, path, getMetaInfo(path))) {
				visit(visitor, child, path);
			}
		}
	}

	// ------------------------------------------------------------------ ids

	/**
	 * @return true when new repeating aggregates get an <code>id</code> attribute
	 */
	public boolean shouldAutoMaintainIDAttributes() {
		return this.autoMaintainIdAttributes;
	}

	/**
	 * @param autoMaintain whether new repeating aggregates get an <code>id</code> attribute
	 */
	public void setAutoMaintainIDAttributes(boolean autoMaintain) {
		this.autoMaintainIdAttributes = autoMaintain;
	}

	/**
	 * Hands out a new id, unique within the collection's documents.
	 *
	 * @return the id
	 */
	public synchronized String generateUID() {
		if (this.lastUsedUIDValue < 0) {
			this.lastUsedUIDValue = 0;
			for (Document document : this.documents) {
				raiseLastUsedUIDValue(document);
			}
		}
		return Long.toString(++this.lastUsedUIDValue);
	}

	/**
	 * Raises the last used id to the highest numeric id in the document.
	 *
	 * @param document the document, or null
	 */
	private void raiseLastUsedUIDValue(Document document) {
		if (document != null && document.hasRootElement()) {
			for (Element element : document.getRootElement().getDescendants(Filters.element())) {
				this.lastUsedUIDValue = Math.max(this.lastUsedUIDValue, numericId(element));
			}
		}
	}

	private static long numericId(Element element) {
		String value = element.getAttributeValue("id");
		try {
			return value == null ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @return the last id handed out by {@link #generateUID()}, -1 before the first
	 */
	public long getLastUsedUIDValue() {
		return this.lastUsedUIDValue;
	}

	/**
	 * @param lastUsedUIDValue the last id handed out; the next is one higher
	 */
	public void setLastUsedUIDValue(long lastUsedUIDValue) {
		this.lastUsedUIDValue = lastUsedUIDValue;
	}

	/**
	 * Gives an <code>id</code> attribute to every repeating aggregate lacking one.
	 *
	 * @param elementPath the aggregate below which ids are given, null for the whole document
	 * @param idArray the indices of the repeating levels of that path, may be null
	 * @return the number of ids given
	 */
	public int updateIdAttributes(String elementPath, int[] idArray) {
		Element start = elementPath == null ? getRootElement() : first(new ElementPathExpression(elementPath), idArray);
		if (start == null) {
			return 0;
		}
		int updates = 0;
		List<Element> elements = new ArrayList<Element>();
		for (Element element : start.getDescendants(Filters.element())) {
			elements.add(element);
		}
		for (Element element : elements) {
			APDOMMetaInfo metaInfo = getMetaInfo(pathOf(element));
			if (metaInfo != null && metaInfo.isRepeating() && metaInfo.aggregate && element.getAttribute("id") == null) {
				element.setAttribute("id", generateUID());
				updates++;
			}
		}
		if (updates > 0) {
			setDirtyFlag(true);
		}
		return updates;
	}

	/**
	 * @return the id preserver in use, null when none
	 */
	public IIdAttributePreserver getIdPreserver() {
		return this.idPreserver;
	}

	/**
	 * @param idPreserver the id preserver to use, null for none
	 * @return the id preserver used before
	 */
	public IIdAttributePreserver setIdPreserver(IIdAttributePreserver idPreserver) {
		IIdAttributePreserver previous = this.idPreserver;
		this.idPreserver = idPreserver;
		return previous;
	}

	/**
	 * @return the monitor told of field accesses, null when none
	 */
	public IFieldAccessMonitor getFieldAccessMonitor() {
		return this.fieldAccessMonitor;
	}

	/**
	 * @param monitor the monitor to tell of field accesses, null for none
	 * @return the monitor installed before
	 */
	public IFieldAccessMonitor setFieldAccessMonitor(IFieldAccessMonitor monitor) {
		IFieldAccessMonitor previous = this.fieldAccessMonitor;
		this.fieldAccessMonitor = monitor;
		return previous;
	}

	// ------------------------------------------------------------------ change management and transformation

	/**
	 * @return the merge manager comparing the original with the current document
	 */
	public MergeManager getMergeManager() {
		if (this.mergeManager == null || this.mergeManagerModificationCount != this.modificationCount) {
			this.mergeManager = createMergeManager(VIEW_ORIGINAL, VIEW_CURRENT);
			this.mergeManagerModificationCount = this.modificationCount;
		}
		return this.mergeManager;
	}

	/**
	 * @param beforeViewType the view type of the document before the changes
	 * @param afterViewType the view type of the document after the changes
	 * @return a merge manager comparing the two
	 */
	public MergeManager createMergeManager(int beforeViewType, int afterViewType) {
		return new MergeManager(this, beforeViewType, afterViewType);
	}

	/**
	 * @param format the target format
	 * @return the transformer the line of business of this collection registers for the format,
	 *         null when none
	 * @throws APException if the transformer resources cannot be read
	 */
	public IAPDataCollectionTransformer getRegisteredTransformer(TargetFormat format) throws APException {
		LOBCode lob = getLobCode();
		if (lob == null) {
			logger.fine("No line of business in " + this.name + ", so no " + format + " transformer");
			return null;
		}
		TransformerResourceProvider provider = (TransformerResourceProvider) ResourceProvider.getResourceProvider(ResourceType.TRANSFORMER);
		return provider == null ? null : provider.getByLOB(lob.getCode(), format);
	}

	// ------------------------------------------------------------------ output and validation

	/**
	 * @return the current document as XML text, without XML declaration
	 */
	public String getXMLDocument() {
		Document document = getDocument();
		return document == null ? "" : new XMLOutputter(XMLOutputterFactory.getBaseFormat().setOmitDeclaration(true)).outputString(document);
	}

	/**
	 * @param elementPath an element path
	 * @param idArray the indices of the repeating levels, may be null
	 * @return the first matching element as XML text, "" when none
	 */
	public String getXMLFragment(String elementPath, int[] idArray) {
		Element element = first(new ElementPathExpression(elementPath), idArray);
		return element == null ? "" : new XMLOutputter(XMLOutputterFactory.getBaseFormat()).outputString(element);
	}

	/**
	 * @return the current document indented, each line preceded by its number
	 */
	public String getXMLAsLineNumberedSequence() {
		Document document = getDocument();
		if (document == null) {
			return "";
		}
		String[] lines = XMLOutputterFactory.create("  ", true).outputString(document).split("\r?\n");
		StringBuilder out = new StringBuilder();
		for (int ix = 0; ix < lines.length; ix++) {
			out.append(String.format("%5d: ", ix + 1)).append(lines[ix]).append(AppProperties.LINE_BREAK);
		}
		return out.toString();
	}

	/**
	 * Writes the current document, indented.
	 *
	 * @param out the stream
	 * @throws APException if the stream fails
	 */
	public void dump(OutputStream out) throws APException {
		try {
			if (getDocument() != null) {
				XMLOutputterFactory.create("  ", true).output(getDocument(), out);
			}
		} catch (IOException e) {
			throw new APException("Cannot dump " + this.name, e);
		}
	}

	/**
	 * Writes the first element matching a path, indented.
	 *
	 * @param out the stream
	 * @param elementPath the element path
	 * @param idArray the indices of the repeating levels, may be null
	 * @throws APException if the element does not exist or the stream fails
	 */
	public void dump(OutputStream out, String elementPath, int[] idArray) throws APException {
		Element element = first(new ElementPathExpression(elementPath), idArray);
		if (element == null) {
			throw new APException("No element at '" + elementPath + "' in " + this.name);
		}
		try {
			XMLOutputterFactory.create("  ", true).output(element, out);
		} catch (IOException e) {
			throw new APException("Cannot dump " + this.name, e);
		}
	}

	/**
	 * Checks the current document against the schema of the collection: every element known,
	 * non-repeating elements at most once, required elements present.
	 *
	 * @throws APException listing the faults found
	 */
	public void validate() throws APException {
		Element root = getRootElement();
		if (root == null || !APDOMFactory.hasSchema(this.name)) {
			return;
		}
		StringBuilder faults = new StringBuilder();
		List<Element> elements = new ArrayList<Element>();
		elements.add(root);
		for (Element element : root.getDescendants(Filters.element())) {
			elements.add(element);
		}
		for (Element element : elements) {
			String path = pathOf(element);
			APDOMMetaInfo metaInfo = element == root ? null : getMetaInfo(path);
			if (element != root && metaInfo == null) {
				faults.append("Unknown element: ").append(path).append(AppProperties.LINE_BREAK);
				continue;
			}
			if (metaInfo != null && !metaInfo.isRepeating()
					&& element.getParentElement().getChildren(element.getName(), element.getNamespace()).indexOf(element) > 0) {
				faults.append("Repeated element: ").append(path).append(AppProperties.LINE_BREAK);
			}
			for (Map.Entry<String, APDOMMetaInfo> child : APDOMFactory.getChildMetaInfos(this.name, element == root ? null : path).entrySet()) {
				String childName = child.getKey().substring(child.getKey().lastIndexOf('.') + 1);
				if (child.getValue().isRequired() && element.getChild(childName, element.getNamespace()) == null) {
					faults.append("Missing element: ").append(child.getKey()).append(AppProperties.LINE_BREAK);
				}
			}
		}
		if (faults.length() > 0) {
			throw new APException(faults.toString());
		}
	}

	@Override
	public Object clone() {
		try {
			APDataCollection copy = (APDataCollection) super.clone();
			copy.documents = new Document[this.documents.length];
			for (int ix = 0; ix < this.documents.length; ix++) {
				copy.documents[ix] = this.documents[ix] == null ? null : this.documents[ix].clone();
			}
			copy.fieldAccessMonitor = null;
			copy.mergeManager = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "APDataCollection[" + this.name + ", id=" + this.id + ", view=" + getViewTypeDescription() + "]";
	}

	// ------------------------------------------------------------------ path resolution

	/** The first element matching a path, null when none. */
	Element first(ElementPathExpression path, int[] idArray) {
		List<Element> elements = resolve(path, idArray);
		return elements.isEmpty() ? null : elements.get(0);
	}

	/**
	 * Every element matching a path in document order. A repeating level takes the next index
	 * of the id array (or its position predicate); without index it takes all its matching
	 * elements. A non-repeating level takes its first matching element.
	 */
	List<Element> resolve(ElementPathExpression path, int[] idArray) {
		List<Element> current = new ArrayList<Element>();
		Element root = getRootElement();
		if (root == null) {
			return current;
		}
		current.add(root);
		String partial = null;
		int next = 0;
		for (int level = 0; level < path.elementCountInHierarchy() && !current.isEmpty(); level++) {
			String elementName = path.getElementName(level);
			String predicate = path.getPredicateAt(level);
			partial = ElementPathExpression.buildNextElementPath(partial, elementName);
			boolean repeating = APDOMFactory.isRepeating(this.name, partial);
			int fixed = -1;
			if (repeating && idArray != null && next < idArray.length) {
				fixed = idArray[next];
			}
			next += repeating ? 1 : 0;
			if (ElementPathExpression.getPredicateType(predicate) == ElementPathExpression.POSITION) {
				fixed = Integer.parseInt(predicate);
			}
			List<Element> found = new ArrayList<Element>();
			for (Element parent : current) {
				List<Element> children = parent.getChildren(elementName, parent.getNamespace());
				if (fixed >= 0) {
					if (fixed < children.size() && matches(children.get(fixed), predicate)) {
						found.add(children.get(fixed));
					}
					continue;
				}
				for (Element child : children) {
					if (matches(child, predicate)) {
						found.add(child);
						if (!repeating) {
							break;
						}
					}
				}
			}
			current = found;
		}
		return current;
	}

	/** Whether an element passes an attribute or field predicate, or all parts of one joined by &&; positions always pass. */
	private static boolean matches(Element element, String predicate) {
		if (predicate != null && predicate.contains("&&")) {
			for (String part : predicate.split("&&")) {
				if (!matches(element, part.trim())) {
					return false;
				}
			}
			return true;
		}
		int type = ElementPathExpression.getPredicateType(predicate);
		if (type != ElementPathExpression.ATTRIBUTE && type != ElementPathExpression.FIELD) {
			return true;
		}
		String[] comparison = ElementPathExpression.splitComparison(predicate);
		String actual = relativeValue(element, comparison[0]);
		return comparison[1] == null ? actual != null : comparison[1].equals(actual == null ? null : actual.trim());
	}

	/** The value of a field path (e.g. <code>A.B</code>, <code>@id</code>) below an element. */
	private static String relativeValue(Element base, String fieldPath) {
		FieldId fieldId = new FieldId().parseFieldId(fieldPath);
		if (fieldId == null) {
			return null;
		}
		Element element = base;
		ElementPathExpression path = fieldId.getElementPathExpression();
		for (int level = 0; level < path.elementCountInHierarchy() && element != null; level++) {
			element = element.getChild(path.getElementName(level), element.getNamespace());
		}
		if (element == null) {
			return null;
		}
		return fieldId.isAttribute() ? element.getAttributeValue(fieldId.getAttributeName()) : element.getText();
	}

	/**
	 * Finds the element of a path, creating what is missing. A repeating level with an index
	 * missing elements up to that index are created; without index the first matching element
	 * is used. With <code>appendLast</code> the last level is always a new element.
	 */
	Element ensure(ElementPathExpression path, int[] idArray, boolean appendLast) {
		if (getDocument() == null || !getDocument().hasRootElement()) {
			this.documents[this.viewType] = new Document(new Element(this.name));
		}
		Element current = getRootElement();
		String partial = null;
		int next = 0;
		int levels = path.elementCountInHierarchy();
		for (int level = 0; level < levels; level++) {
			String elementName = path.getElementName(level);
			String predicate = path.getPredicateAt(level);
			String parentPath = partial;
			partial = ElementPathExpression.buildNextElementPath(partial, elementName);
			boolean repeating = APDOMFactory.isRepeating(this.name, partial);
			int fixed = -1;
			if (repeating && idArray != null && next < idArray.length) {
				fixed = idArray[next];
			}
			next += repeating ? 1 : 0;
			if (ElementPathExpression.getPredicateType(predicate) == ElementPathExpression.POSITION) {
				fixed = Integer.parseInt(predicate);
			}
			Element found = null;
			if (!appendLast || level < levels - 1) {
				List<Element> children = current.getChildren(elementName, current.getNamespace());
				if (fixed >= 0) {
					while (children.size() <= fixed) {
						create(current, parentPath, elementName, predicate, partial, repeating);
					}
					found = children.get(fixed);
				} else {
					for (Element child : children) {
						if (matches(child, predicate)) {
							found = child;
							break;
						}
					}
				}
			}
			current = found != null ? found : create(current, parentPath, elementName, predicate, partial, repeating);
		}
		return current;
	}

	/** Creates an element in schema order, fulfilling its predicate and giving it an id when due. */
	private Element create(Element parent, String parentPath, String elementName, String predicate, String path, boolean repeating) {
		Element element = new Element(elementName, parent.getNamespace());
		insert(parent, parentPath, element);
		APDOMMetaInfo metaInfo = getMetaInfo(path);
		for (String part : predicate == null ? new String[0] : predicate.split("&&")) {
			fulfil(element, part.trim());
		}
		if (repeating && metaInfo != null && metaInfo.aggregate && this.autoMaintainIdAttributes
				&& element.getAttribute("id") == null
				&& (this.fieldAccessMonitor == null || !this.fieldAccessMonitor.managesIdAttributes())) {
			element.setAttribute("id", generateUID());
		}
		return element;
	}

	/** Gives a new element the attribute or field value that one predicate (part) compares with. */
	private static void fulfil(Element element, String predicate) {
		int type = ElementPathExpression.getPredicateType(predicate);
		if (type == ElementPathExpression.ATTRIBUTE || type == ElementPathExpression.FIELD) {
			String[] comparison = ElementPathExpression.splitComparison(predicate);
			if (comparison[1] != null) {
				FieldId fieldId = FieldId.acquire(comparison[0]);
				Element holder = element;
				ElementPathExpression childPath = fieldId.getElementPathExpression();
				for (int level = 0; level < childPath.elementCountInHierarchy(); level++) {
					Element child = new Element(childPath.getElementName(level), holder.getNamespace());
					holder.addContent(child);
					holder = child;
				}
				if (fieldId.isAttribute()) {
					holder.setAttribute(fieldId.getAttributeName(), comparison[1]);
				} else {
					holder.setText(comparison[1]);
				}
			}
		}
	}

	/**
	 * Adds an element to a parent in schema order: before the trailing siblings that the schema
	 * places after it, else at the end.
	 */
	void insert(Element parent, String parentPath, Element element) {
		APDOMMetaInfo metaInfo = getMetaInfo(ElementPathExpression.buildNextElementPath(parentPath, element.getName()));
		int rank = metaInfo == null ? -1 : metaInfo.rank;
		int position = parent.getContentSize();
		List<Element> siblings = parent.getChildren();
		for (int ix = siblings.size() - 1; ix >= 0 && rank >= 0; ix--) {
			APDOMMetaInfo siblingInfo = getMetaInfo(ElementPathExpression.buildNextElementPath(parentPath, siblings.get(ix).getName()));
			if (siblingInfo == null || siblingInfo.rank <= rank) {
				break;
			}
			position = parent.indexOf(siblings.get(ix));
		}
		parent.addContent(position, element);
		setDirtyFlag(true);
	}

	/** The element path of an element, from below the root. */
	static String pathOf(Element element) {
		StringBuilder path = new StringBuilder();
		for (Element e = element; e.getParentElement() != null; e = e.getParentElement()) {
			path.insert(0, path.length() == 0 ? e.getName() : e.getName() + ".");
		}
		return path.toString();
	}

	/** The indices of the repeating levels of an element of the current document. */
	int[] computeIdArray(Element element) {
		List<Element> chain = new ArrayList<Element>();
		for (Element e = element; e.getParentElement() != null; e = e.getParentElement()) {
			chain.add(0, e);
		}
		List<Integer> indices = new ArrayList<Integer>();
		String partial = null;
		for (Element e : chain) {
			partial = ElementPathExpression.buildNextElementPath(partial, e.getName());
			if (APDOMFactory.isRepeating(this.name, partial)) {
				indices.add(e.getParentElement().getChildren(e.getName(), e.getNamespace()).indexOf(e));
			}
		}
		int[] idArray = new int[indices.size()];
		for (int ix = 0; ix < idArray.length; ix++) {
			idArray[ix] = indices.get(ix);
		}
		return idArray;
	}
}
