package com.quatator.data;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.domXML.Index;
import com.quatator.domXML.XPathVariableSubstitutor;
import com.quatator.domXML.changemanagement.ModInfoGroup;
import com.quatator.domXML.changemanagement.ViewTypeResolver;
import com.quatator.domXML.index.IIndexManager;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.HiddenElement;
import com.quatator.logging.LoggingManager;
import com.quatator.pagebuilder.IndexPageElement;
import com.quatator.pagebuilder.Page;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.shared.APException;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.StringUtilities;
import com.quatator.webshared.HTMLDataContainer;
import com.quatator.xpath.QualifiedName;
import com.quatator.xpath.XPathVariables;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Handles managing the indices of a collection within the DataManager.
 *
 */
public final class IndexManager implements Cloneable, IIndexManager {

    private static final Logger LOGGER = LoggingManager.getLogger(IndexManager.class.getPackage().getName());

    private static final String RETURNING_INDEX_LOG_MSG = "Returning index value: ";

    /**
     * Constant passed back from internal getIndex method when retrieving an
     * unset value.
     */
    private static final int INDEX_NOT_FOUND = -2;

    /**
     * The predicate used to address an element by the <code>id</code> attribute.
     */
    public static final String ID_PREDICATE = "@id";

    /**
     * Resolves tokens against the document, and HTMLDC.-prefixed tokens against the HTML data
     * container, recording whether any token came back empty.
     */
    private static final class HTMLBasedVariableSubstitutor extends XPathVariableSubstitutor {

        private final HTMLDataContainer htmlDataContainer;

        private static final String HTMLDC_PREFIX = "HTMLDC.";

        private boolean resolutionIssue;

        /**
         * Primary constructor taking the document under consideration and the {@code HTMLDataContainer} for dynamic substitution.
         * @param dataCollection The document under consideration.
         * @param indices a zero based array of indices.
         * @param htmlDataContainer The HTML data container associated with the {@code DataManager}.
         */
        public HTMLBasedVariableSubstitutor(APDataCollection dataCollection, int[] indices, HTMLDataContainer htmlDataContainer) {
            super(dataCollection, indices);
            this.htmlDataContainer = htmlDataContainer;
        }

        @Override
        protected String getTokenValue(String tokenExpression) {
            String value = null;
            String token = tokenExpression;
            // Prefixed tokens are looked up with the prefix stripped, so HTMLDC.x reads field x.
            // Without a container the token resolves to null and is flagged.
            if (token.startsWith(HTMLDC_PREFIX)) {
                if (this.htmlDataContainer == null) {
                    this.resolutionIssue = true;
                } else {
                    token = token.substring(HTMLDC_PREFIX.length());
                    value = this.htmlDataContainer.getStringValue(token);
                }
            } else {
                value = super.getTokenValue(token);
            }
            // An empty value is flagged even when it comes from the parent resolver. The flag is
            // never cleared for the life of this substitutor.
            if (BaseValidator.checkIsEmpty(value)) {
                this.resolutionIssue = true;
            }
            return value;
        }

        /**
         * Identifies whether an issue was encountered while using the
         * {@code HTMLBasedVariableSubstitutor} to programmatically resolve an expression.
         * @return {@code true} indicates an issue was encountered.
         */
        public boolean encounteredResolutionIssue() {
            return this.resolutionIssue;
        }
    }

    /**
     * Name of the top element of the collection.
     */
    private String collectionName;

    /**
     * Map of known indices.
     */
    private final Map<String, Integer> currentIndices = new HashMap<>();

    /**
     * Must equal the document's view type for the view-aware getCurrentIdArray; the one-argument
     * constructor sets it to 0.
     */
    private int viewTypeForIndex;

    private DataManager dataManager;

    /** Path to the last entry in the index manager */
    private String lastElementPath;

    /**
     * A 0 length array of indices representing the simple reference to the implied zero length indices.
     */
    private static final int[] NULL_INDICES = {};

    /**
     * For element paths that no longer resolve in the current document
     * state, this field is used to store an element path the IndexManager
     * determines to be valid in the lieu of the element path explicitly known to the IndexManager
     */
    private ElementPathExpression alternateLocation;

    /**
     * Flag to prevent the IndexManager from repeatedly performing a
     * relatively high cost operation
     */
    private boolean attemptedToFindAlternateLocation;

    /**
     * The element path and id array for which the alternate location was last searched
     */
    private String alternateLocationSearchPath;

    /**
     * this is available for BC
     *
     * @see IndexManager#IndexManager(String, int)
     */
    public IndexManager(String collectionNameIn) {
        this(collectionNameIn, 0);
    }

    /**
     * Constructor
     *
     * @param collectionNameIn the name of the top element of the Collection
     * @param viewTypeForIndex an integer to represent the version the index is managing
     */
    public IndexManager(String collectionNameIn, int viewTypeForIndex) {
        this.collectionName = collectionNameIn;
        this.viewTypeForIndex = viewTypeForIndex;
    }

    /**
     * Copy constructor
     *
     * @param src
     *            IndexManager object to init from.
     */
    public IndexManager(IndexManager src) {
        // The map is copied entry by entry, so the two instances change independently; the
        // DataManager is shared. The alternate-location result and its flag are not copied, so the
        // copy searches afresh.
        this.collectionName = src.collectionName;
        this.currentIndices.putAll(src.currentIndices);
        this.dataManager = src.dataManager;
        this.viewTypeForIndex = src.viewTypeForIndex;
        this.lastElementPath = src.lastElementPath;

    }

    /**
     * Obtains the array of indices represented by the current elementPath.
     *
     * @param elementPath the element to search for
     * @return the array of current indices for all the level of the document,
     * the collection name is implied since the index manager is managing one
     * document at a time
     */
    public int[] getCurrentIdArray(String elementPath) {
        return getCurrentIdArray(new ElementPathExpression(elementPath));
    }

    /**
     * Obtains the array of indices represented by the current elementPath.
     *
     * @param elementPathExpression the element to search for
     * @return the array of current indices for all the level of the document,
     * the collection name is implied since the index manager is managing one
     * document at a time
     */
    public int[] getCurrentIdArray(final ElementPathExpression elementPathExpression) {
        // Walks every prefix of the path and collects the stored index for each prefix that has
        // one.
        List<Integer> indices = new LinkedList<>();
        ListIterator<String> elementIterator = elementPathExpression.getElementHierarchyIterator(0);
        String partialElementPath = null;
        while (elementIterator.hasNext()) {
            String currentElementName = elementIterator.next();
            // add the current element name to order to build up
            // hierarchy string
            // to facilitate lookup
            partialElementPath = ElementPathExpression.buildNextElementPath(partialElementPath, currentElementName);
            // Prefixes with no stored index are skipped, so the result is compacted. For A.B.C
            // with entries only for A.B and A.B.C, the result is [b, c], one entry per known
            // level.
            int index = getIndex(partialElementPath);
            if (index != IndexManager.INDEX_NOT_FOUND) {
                indices.add(index);
            }
        }

        // Returns null, not an empty array, when no prefix along the path is known.
        if (indices.isEmpty()) {
            return null;
        } else {
            int[] rawIndices = new int[indices.size()];
            int ix = 0;
            for (Integer index : indices) {
                rawIndices[ix] = index;
                ix++;
            }
            return rawIndices;
        }
    }

    /**
     * Obtains the array of indices represented by the current elementPath.
     *
     * @param elementPath       the path in the XML document represent the element in
     *                          question
     * @param dataCollection    the instance of the dataCollection in question
     * @param viewType          the view type for which the elementPath is to be used.
     *                          {{@link APDataCollection#NO_VIEW} == no view change
     *                          needed}
     * @return the array of current indices for all the level of the document,
     * the collection name is implied since the index manager is managing one
     * document at a time
     */
    public int[] getCurrentIdArray(
            final String elementPath, final APDataCollection dataCollection, final int viewType) {

        final int apDataCollectionView = dataCollection.getViewType();
        // The document's view and this manager's view must match; otherwise this throws rather
        // than returning indices for the wrong view.
        if (apDataCollectionView != this.viewTypeForIndex) {
            throw new IllegalStateException(
                    "The view type in context on the APDataCollection instance must be synchronized with the view type on this Index Manager instance before making a call to this method: "
                            + "'public int[] getCurrentIdArray(String elementPath, Object dataCollection, int viewType)'. The view in context on the APDataCollection under consideration is set to: "
                            + apDataCollectionView + " while the view in context on this Index Manager instance is " + this.viewTypeForIndex);
        }

        final int[] idArray = this.getCurrentIdArray(elementPath);

        // No translation is needed when the requested view is the one this manager tracks.
        if (viewType == this.viewTypeForIndex) {
            return idArray;
        }

        final ViewTypeResolver resolver = new ViewTypeResolver(dataCollection);
        final ElementPathExpression elementPathExpression = new ElementPathExpression(elementPath);
        ViewTypeResolver.Result result = resolver.resolveIdArrayForView(elementPathExpression, idArray, viewType);
        // When the ids do not resolve in the target view, the location found through the merge
        // manager's mod info groups is tried instead.
        if (!result.isResolved()) {
            ElementPathExpression altLocation = searchForMatchingOriginalLocation(dataCollection, elementPathExpression, idArray);
            if (altLocation != null) {
                result = resolver.resolveElementPathForView(altLocation, viewType);
            }
        }
        if (result.isResolved()) {
            return result.getIdArray();
        }
        return null;
    }

    /**
     * Returns the view type used by the index manager
     *
     * @return the view type used by the index manager
     */
    public int getViewTypeForIndex() {
        return this.viewTypeForIndex;
    }

    /**
     * Sets the view type to be used by the index manager
     *
     * @param viewTypeForIndex the int representing the view type
     */
    public void setViewTypeForIndex(int viewTypeForIndex) {
        this.viewTypeForIndex = viewTypeForIndex;
    }

    /**
     * Retrieves the last entry in the Index Manager. This could be thought of
     * as the Index Manager's state. <br/>
     * <br/>
     * This method is typically useful when it is necessary to store the current
     * state of the IndexManger for future recall.
     *
     * @return the last entry in the Index Manager - the Index Manager's state
     */
    public Index getLastEntry() {
        Index ret;

        if (lastElementPath != null) {
            // The ids are rebuilt from the map at call time; they are not stored with
            // lastElementPath.
            ret = new Index(lastElementPath, getCurrentIdArray(lastElementPath));
        } else {
            ret = Index.NULL;
        }

        return ret;
    }

    /**
     * Sets the specified index on the Index Manager
     *
     * @param index the index to set the Index Manager to
     */
    public void setCurrentIdArray(Index index) {
        // null clears the indices and the last path but keeps the collection name, data manager
        // and view type.
        if (index != null) {
            setCurrentIdArray(index.getElementPath(), index.getIdArray());
        } else {
            clear();
        }
    }

    /**
     * Retrieves the index for the specified elementPath
     *
     * @param elementPath
     *            the elementPath to retrieve
     * @return the index for the assoicated element path.
     */
    public Index getCurrentIndex(String elementPath) {
        int[] indices = getCurrentIdArray(elementPath);
        return new Index(elementPath, indices);
    }

    /**
     * Sets the current indices for the provided elementPath. Note this method
     * does NOT expand the fullyQualified elementPath you need to provide all the
     * indices needed.
     *
     * @param elementPath the elementPath to set
     * @param idArray     the index array to set
     */
    public void setCurrentIdArray(String elementPath, int[] idArray) {
        setCurrentIdArray(elementPath, idArray, true);
    }
    /**
     * Sets the current indices for the provided elementPath. Note this method
     * does NOT expand the fullyQualified elementPath you need to provide all the
     * indices needed.
     *
     * @param elementPath the elementPath to set
     * @param idArray     the index array to set
     * @param clearPreConditionsCache if <code>true</code> the preconditions cache is cleared
     */
    public void setCurrentIdArray(String elementPath, int[] idArray, boolean clearPreConditionsCache) {

        // The cache is cleared before any index change, including the clear-all case and a call
        // that later throws.
        if (clearPreConditionsCache) {
            final PreConditions pc = PreConditionsStore.getPreConditions();
            if (pc != null) {
                pc.clearCache();
            }
        }

        // Set before any check, so the clear-all case leaves it null and a call that throws still
        // leaves the new path.
        this.lastElementPath = elementPath;
        if (elementPath == null && idArray == null) {
            this.currentIndices.clear();
            return;
        }

        ElementPathExpression elementPathExpression = new ElementPathExpression(elementPath);
        ListIterator<String> elementIterator = elementPathExpression.getElementHierarchyIterator(0);

        /** Holds the elementPath up to the current element */
        String partialElementPath = null;

        /** Number of indices to pluck from idArray for the repeating levels */
        int ix = 0;

        while (elementIterator.hasNext()) {
            String currentElementName = elementIterator.next();

            // add the current element name to order to build up
            // hierarchy string
            // to facilitate lookup
            partialElementPath = ElementPathExpression.buildNextElementPath(partialElementPath, currentElementName);

            // With a null idArray every prefix of the path is removed, repeating or not; entries
            // for other paths stay.
            if (idArray != null) {
                // Metadata is looked up by the alias-resolved path, while the map key stays the
                // path as given.
                String domXMLCoreElementPath = APDOMFactory.getElementPathFromAliasName(partialElementPath);

                APDOMMetaInfo metaInfo = APDOMFactory.getMetaInfo(this.collectionName, domXMLCoreElementPath);

                // Only repeating levels consume ids, so idArray holds one entry per repeating
                // level. For A.B.C with B and C repeating, {2, 5} stores A.B=2 and A.B.C=5.
                // Non-repeating levels keep whatever they held.
                if (metaInfo != null && metaInfo.isRepeating()) {
                    // Since element is a repeating element pluck off the next
                    // index from the array

                    if (ix >= idArray.length) {
                        // Too few ids throws, but levels stored before the throw keep their new
                        // values. Extra trailing ids are ignored.
                        throw new IllegalArgumentException("idArray length mismatched with element path");
                    }
                    setIndex(partialElementPath, idArray[ix]);
                    ix++;
                }

            } else {
                this.currentIndices.remove(partialElementPath);
            }
        }
    }

    /**
     * Sets the current indices for the provided elementPath. Note this method
     * does NOT expand the fullyQualified elementPath you need to provide all the
     * indices needed.
     *
     * @param elementPath the elementPath to set
     * @return the elementPath with the predicates removed
     */
    public String setCurrentIdArray(String elementPath) {
        ElementPathExpression elementPathExpression = new ElementPathExpression(elementPath);
        // Position predicates become the ids and are then stripped. A path with none yields an
        // empty array, which makes the call throw at the first repeating level.
        int[] indices = parseIndicesFromElementPath(elementPathExpression);
        String elementPathWithoutTokens = elementPathExpression.getExpressionWithOnlyElementHierarchy();
        setCurrentIdArray(elementPathWithoutTokens, indices);
        return elementPathWithoutTokens;
    }

    /**
     * Sets the current indices for the provided element path. Note this method
     * does NOT expand the fullyQualified element path you need to provide all the
     * indices needed.
     *
     * @param elementPath       the elementPath to set
     * @param idArray           the index array to set
     * @param viewType          the view type for which the elementPath is to be used.
     *                          {{@link APDataCollection#NO_VIEW} == no view change
     *                          needed}
     */
    public void setCurrentIdArray(String elementPath, int[] idArray, int viewType) {
        // The view type changes first and stays changed even if setting the indices throws.
        this.viewTypeForIndex = viewType;
        setCurrentIdArray(elementPath, idArray);
    }

    /**
     * Sets the index of this current path to the specified index
     * @param elementPath element path in question
     * @param index the index to set
     */
    private void setIndex(String elementPath, int index) {
        // Keys are paths in the form the caller gave. Values are zero-based positions, stored only
        // for repeating levels.
        currentIndices.put(elementPath, index);
    }

    /**
     * @param elementPath the Xpath to search for
     * @return the index value of the specified elementPath, other wise return
     *         INDEX_NOT_FOUND constant.
     */
    private int getIndex(String elementPath) {
        Integer indexForItem = currentIndices.get(elementPath);
        return (indexForItem == null) ? INDEX_NOT_FOUND : indexForItem.intValue();
    }

    /**
     * Append a new id to an array. A new array will be returned with the new id
     * appended.
     *
     * @param idArray
     *            The array to be appended.
     * @param id
     *            The value to be appended.
     * @return A new array with the old entries and the new entry.
     */
    public static int[] appendToIdArray(int[] idArray, int id) {
        return ArrayHelper.append(idArray, id);
    }

    /**
     * Used to construct a name for an index field.
     *
     * @param base
     *            The base name for the index field.
     * @return The constructed name.
     */
    public static String generateIndexFieldName(String base) {
        // Any name starting with INDEX is returned unchanged, so repeated calls do not stack the
        // prefix; otherwise Loc becomes INDEX.Loc.
        if (base.startsWith("INDEX")) {
            return base;
        }
        return "INDEX." + base;
    } // generateIndexFieldName

    /**
     * Used to create an index field.
     *
     * @param elementPath
     *            The element path the field will represent.
     * @param indexPath
     *            The index the field will represent.
     * @param buckets
     *            A list of buckets the new field will be added to.
     * @param page
     *            The page the field will be added to.
     * @return The field that was created.
     */
    public static Bucket addDynamicIndexField(String elementPath, String indexPath, List<Bucket> buckets, Page page) {

        String indexFieldName = IndexManager.generateIndexFieldName(elementPath);

        Bucket bucket = new Bucket(indexFieldName, null, indexPath);

        HiddenElement dynamicHiddenElement = new HiddenElement();
        // The field name is both the element name and the id of the hidden element. buckets may be
        // null; page may not.
        dynamicHiddenElement.setElementName(indexFieldName);
        dynamicHiddenElement.setId(indexFieldName);
        dynamicHiddenElement.setValue(indexPath);

        bucket.setOValue(dynamicHiddenElement);

        if (buckets != null) {
            buckets.add(bucket);
        }
        page.addIndexPageElement(dynamicHiddenElement);

        return bucket;
    } // addDynamicIndexField

    /**
     * Retrieves the dataManager associated with the index manager.
     *
     * @return the dataManager used by the index manager.
     */
    public DataManager getDataManager() {
        return this.dataManager;
    }

    /**
     * Sets the dataManager to be used by the index manager.
     *
     * @param dataManager the dataManager to be used.
     */
    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /*
     * Overrides of java.lang.Object methods
     */

    @Override
    public Object clone() {
        // Goes through newInstance, giving a copy with its own map but the same DataManager.
        return newInstance(this);
    } // clone

    /**
     * Override this to provide any life cycle control in derived objects.
     * @param src instance to clone.
     * @return newly created IndexManager instance.
     */
    protected IndexManager newInstance(IndexManager src) {
        return new IndexManager(src);
    }

    /**
     * Resets the specified index and clears the previous entry stored in this
     * IndexManager.
     *
     * @param src the Index to be reset to.
     */
    public void reset(IndexManager src) {
        // The map is cleared before copying, so passing this instance as src leaves it empty.
        this.currentIndices.clear();
        this.lastElementPath = null;

        if (src != null) {
            this.currentIndices.putAll(src.currentIndices);
            // The collection name, data manager and view type change only when src is given, so
            // clear() keeps them.
            this.collectionName = src.collectionName;
            this.dataManager = src.dataManager;
            this.viewTypeForIndex = src.viewTypeForIndex;
            this.lastElementPath = src.lastElementPath;
        }
    }

    /**
     * Clears all indices.
     */
    public void clear() {
        reset(null);
    }

    /**
     * Obtains the numeric values from the elementPathExpression. Numeric values
     * are simply the index values of repeating elements
     *
     * @param elementPathExpression the elementPath
     * @return the collection of array of indices
     * @see {@link IndexManager#NULL_INDICES}
     */
    public static int[] parseIndicesFromElementPath(final ElementPathExpression elementPathExpression) {
        // expression type 2 denotes a position predicate
        final int countOfPositionTypes = countExpressionTypes(elementPathExpression, ElementPathExpression.POSITION);
        // Returns the shared empty array when there are no position predicates. Integer.parseInt
        // throws NumberFormatException on a non-numeric position.
        if (countOfPositionTypes == 0) {
            return IndexManager.NULL_INDICES;
        }
        final int[] indices = new int[countOfPositionTypes];
        final ListIterator<String> elementIterator = elementPathExpression.getElementHierarchyIterator(0);
        int ix = 0;
        while (elementIterator.hasNext()) {
            final String elementName = elementIterator.next();
            final int currentType = elementPathExpression.getSpecialExpressionType(elementName);
            // Counts position predicates on any element, repeating or not.
            if (currentType == ElementPathExpression.POSITION) {
                final String strIndex = elementPathExpression.getValue(elementName);
                indices[ix] = Integer.parseInt(strIndex);
                ix++;
            }
        }
        return indices;
    }

    /**
     * Counts the number of compareValue expression types.
     *
     * @param elementPathExpression the expression
     * @param compareElementPathExpressionType {@link ElementPathExpression#ATTRIBUTE}
     *            or {@link ElementPathExpression#POSITION}
     * @return the number of compareValue expression types
     */
    private static int countExpressionTypes(
            final ElementPathExpression elementPathExpression, final int compareElementPathExpressionType) {
        int count = 0;

        final ListIterator<String> elementIterator = elementPathExpression.getElementHierarchyIterator(0);
        while (elementIterator.hasNext()) {
            final String currentElementName = elementIterator.next();
            final int currentType = elementPathExpression.getSpecialExpressionType(currentElementName);
            if (currentType == compareElementPathExpressionType) {
                count++;
            }
        }

        return count;
    }

    /**
     * Builds up an elementPath consisting indices translated to XPath expression
     * using the provided elementPath.
     *
     * @param elementPath the elementPath to base collectionName
     * @param indicies an array of numerical indices gathered from the HTML
     *                 page
     * @return the String consisting of XPath expression
     */
    public String buildXPathExpression(String elementPath, int[] indicies) {

        ElementPathExpression elementPathExpression = new ElementPathExpression(elementPath);
        ListIterator<String> elementIterator = elementPathExpression.getElementHierarchyIterator(0);

        /** Holds the elementPath up to the current element */
        String partialElementPath = null;

        StringBuilder xpathExpression = new StringBuilder();

        /** Number of indices to pluck from idArray for the repeating levels */
        int ix = 0;

        while (elementIterator.hasNext()) {
            String currentElementName = elementIterator.next();

            partialElementPath = ElementPathExpression.buildNextElementPath(partialElementPath, currentElementName);

            String domXMLCoreElementPath = APDOMFactory.getElementPathFromAliasName(partialElementPath);
            APDOMMetaInfo metaInfo = APDOMFactory.getMetaInfo(this.collectionName, domXMLCoreElementPath);

            // Elements are joined with a dot.
            if (xpathExpression.length() > 0) {
                xpathExpression.append(".");
            }

            xpathExpression.append(currentElementName);

            // For A.B.C.D with B and C repeating and {1, 4}, the result is A.B[1].C[4].D.
            if (metaInfo != null && metaInfo.isRepeating()) {
                // Since element is a repeating element pluck off the next
                // index from the array
                if (ix >= indicies.length) {
                    // When ids run out, the repeating element is still appended without a
                    // predicate and the rest is dropped, so {1} gives A.B[1].C. A null array
                    // throws at the first repeating level.
                    break;
                }

                xpathExpression.append("[" + indicies[ix] + "]");
                ix++;
            }
        }
        return xpathExpression.toString();
    }

    /**
     * Returns the total number of levels in the xpath containing repeating elements.
     *
     * @param elementPath the elementPath
     * @return the number of repeating levels; 0 when there are no repeatable levels
     */
    public int getNumberOfRepeatingLevels(String elementPath) {
        ElementPathExpression elementPathExpression = new ElementPathExpression(elementPath);
        IdIterator idIterator = new IdIterator(elementPathExpression, this.collectionName);
        return idIterator.numberOfRepeatingLevels();
    }


    /**
     * this method will be invoked when the during the re-calculation of the ElementPathExpression is such that
     * matching a partial path (a branch of the full document tree) is necessary in order come up with a full path within
     * the document that matches the same semantic context as the current path
     * @param apData the data document under consideration
     * @param elementPathExpression and element path expression
     * @param idArray the corresponding id array
     * @return the element path found
     */
    private ElementPathExpression searchForMatchingOriginalLocation(APDataCollection apData, ElementPathExpression elementPathExpression, int[] idArray) {

        // only go through the matching process once
        final String searchPath = elementPathExpression.getExpressionWithAllPredicates() + Arrays.toString(idArray);
        if (this.attemptedToFindAlternateLocation && searchPath.equals(this.alternateLocationSearchPath)) {
            // The search runs once per element path and id array. The result, including null, is
            // returned for later calls with the same path and ids. reset and clear do not clear it, and the
            // copy constructor does not carry it over.
            return this.alternateLocation;
        }
        this.alternateLocation = null;
        this.alternateLocationSearchPath = searchPath;

        final Aggregate aggregate = new Aggregate();
        if (aggregate.acquireFrom(apData, elementPathExpression.getExpressionWithAllPredicates(), idArray)) {
            // reverse engineer an element path
            ElementPathExpression searchForXPath = ElementPathExpression.create(aggregate, true);
            ModInfoGroup[] modInfoGroups = ModInfoGroup.selectModInfoGroups(apData.getMergeManager(), elementPathExpression.getExpressionWithOnlyElementHierarchy());
            for (int ix = 0; ix < modInfoGroups.length; ix++ ) {
                ModInfoGroup modInfoGroup = modInfoGroups[ix];
                // The first group whose aggregate path equals the id-predicate form of the current
                // aggregate supplies its before element path.
                if (modInfoGroup.getAggregateElementPath().equals(searchForXPath)) {
                    this.alternateLocation = modInfoGroup.getBeforeElementPath();
                    break;
                }
            }
        }

        this.attemptedToFindAlternateLocation = true;
        return this.alternateLocation;
    }

    /**
     * Builds up an ElementPathExpression containing only the element hierarchy
     * up to, but not including, the repeating element beyond the number of
     * repeating levels specified. Non repeating elements following the last
     * counted repeating level are included.
     *
     * @param completeXPath the xpath rooted at the actual concrete collection
     *            under consideration.
     * @param numberOfRepeatingLevels the number of repeating level to consider
     * @return an ElementPathExpression for the repeating level specified
     */
    private ElementPathExpression buildPartialElementPath(ElementPathExpression completeXPath, int numberOfRepeatingLevels) {

        // For A.B.C.D with B and D repeating, 1 level gives A.B.C and 0 levels gives A. Metadata
        // is looked up without alias translation, and every prefix must have it or the repeating
        // check throws.
        Iterator<String> iterator = completeXPath.getElementHierarchyIterator(0);
        String elementPath = null;
        StringBuffer testElementPath = new StringBuffer();
        int repeatingLevelsProcessed = 0;

        while (iterator.hasNext()) {
            // Build up xpath, one element at a time.
            APDOMFactory.constructElementPath(testElementPath, iterator.next());

            // Use the xpath to obtain meta info to determine of the current xpath
            // node is repeating or not.
            APDOMMetaInfo schemaInfo = APDOMFactory.getMetaInfo(this.collectionName, testElementPath.toString());

            // If schemaInfo is repeating then increment repeatingLevel count.
            if (schemaInfo.isRepeating()) {
                // Stops before the first repeating element beyond the requested count, keeping the
                // non-repeating elements that precede it.
                if (repeatingLevelsProcessed >= numberOfRepeatingLevels) {
                    // The repeating level is greater than requested.
                    break;
                }
                repeatingLevelsProcessed++;
            }
            elementPath = testElementPath.toString();
        }

        return new ElementPathExpression(elementPath);
    }

    /**
     * Determines if the ElementPathExpression relative to the current
     * APDataCollection is fully qualified.
     *
     * @param elementPath
     *            the elementPath to determine if fully qualified
     * @return true if fully qualified false otherwise
     * @throws APException
     *             if the XML construction fails.
     */
    private boolean fullyQualified(ElementPathExpression elementPath) throws APException {

        APDataCollection dataCollection = this.dataManager.getAPDataCollection();
        Iterator<String> iterator = elementPath.getElementHierarchyIterator(0);
        StringBuffer xPath = new StringBuffer();
        boolean isFullyQualified = true;

        while (isFullyQualified && iterator.hasNext()) {
            String elementName = iterator.next();
            xPath = APDOMFactory.constructElementPath(xPath, elementName);
            APDOMMetaInfo schemaInfo = dataCollection.getMetaInfo(xPath.toString());
            // A repeating level whose special expression type is -1 makes the path not qualified
            // and ends the walk. Non-repeating levels never affect the result, so a path with no
            // repeating level counts as qualified.
            if (schemaInfo.isRepeating()) {
                // Check the expression type
                int predicateType = elementPath.getSpecialExpressionType(elementName);
                if (predicateType == ElementPathExpression.NONE) {
                    isFullyQualified = false;
                }
            }
        }

        return isFullyQualified;
    }

    /**
     * Searches the collection for an existing index that matches the xpath.
     *
     * @param indexElementPath
     *            the xpath for which an index we're looking for.
     * @return The index found as an int[] or null if no index was found.
     * @throws APException
     *             if the underlying path is interrogated
     */
    private int[] searchForExistingIndex(ElementPathExpression indexElementPath) throws APException {

        // We're going to ask the data collection to search to see if there's
        // any aggregates
        // in the DOM Doc currently that match the xpath and if so we'll pull
        // the index of
        // such aggregate
        APDataCollection dataCollection = this.dataManager.getAPDataCollection();
        Aggregate indexAggregate = dataCollection.selectSingleNode(indexElementPath);

        // Takes the first matching node only; returns null when nothing matches.
        if (indexAggregate != null) {
            Index idx = indexAggregate.computeIndex(dataCollection);
            return idx.getIdArray();
        }

        return null;
    }

    /**
     * Derive index for a particular
     *
     * @param indexPageElement the page element to lookup
     * @param dataAccessType
     *                         <li>{@link DataAccessType#TYPE_EXECUTION} will retrieve the current indices.
     *                         {link {@@link #derive(IndexPageElement, int)}
     *                         cannot be trusted in these situations.
     *                         <li>{@link DataAccessType#TYPE_INITIALIZATION} will also update the current
     *                         indices
     * @return the <code>Index</code> based on the index of the delivered
     *         <code>IndexPageElement</code>. If the path to compute the index
     *         cannot be resolve the return the current index value.
     * @throws APException A general usage exception.
     */
    public Index derive(IndexPageElement indexPageElement, int dataAccessType) throws APException {
        return derive(indexPageElement, dataAccessType, getLastEntry());
    }

    /**
     * Performs a derive operation and returns the {@code Index} instance identified by the specified
     * {@code IndexPageElement} instance.
     * @param indexPageElement the page element to lookup.
     * @param dataAccessType
     * <li>{@link DataAccessType#TYPE_EXECUTION} will retrieve the current indices.
     *  {link {@@link #derive(IndexPageElement, int)} cannot be trusted in these situations.
     * <li>{@link DataAccessType#TYPE_INITIALIZATION} will also update the current indices.
     * @param defaultIndexToReturnWhenDerivationFails the default index to return if the derivation fails.
     * @return the ( {linkplain IndexManager#derive(IndexPageElement, int, Index) } {@code Index} instance identified by the
     * {@code IndexPageElement} instance.
     * @throws APException A general usage exception.
     */
    public Index derive(IndexPageElement indexPageElement, int dataAccessType, Index defaultIndexToReturnWhenDerivationFails) throws APException {

        // Find the Index of the Repeating Element associated with the IndexPageElement
        if (indexPageElement == null) {
            return null;
        }

        // Only access types 1 and 2 are handled; any other value returns null without touching
        // state.
        if (!(dataAccessType == 1 || dataAccessType == 2)) {
            return null;
        }

        // Get the RosterElementPath associated with the IndexPageElement
        String rosterSource = indexPageElement.getOwningPage().getDataSource();

        // The current state, not the default argument, is what gets preserved, substituted into
        // expressions and possibly moved.
        Index existingIndex = getLastEntry();
        // With this control flag on, any current state is returned as-is, and nothing is
        // recalculated or stored.
        final boolean deferIndexManagerDerivation = this.dataManager.getControlData().getFlag("DEFER_INDEX_MANAGEMENT_DERIVATION", false);

        // If the exiting index is an index state instance then preserve it.
        if (deferIndexManagerDerivation && Index.hasIndexState(existingIndex)) {
            return existingIndex;
        }

        // Determine the number of repeating elements (ids) in the document referenced by the RosterSource.

        ElementPathExpression rosterSourceElementPath = new ElementPathExpression(rosterSource);
        // With zero repeating levels the partial-path argument below is -1, which never stops the
        // walk, so parent is the whole roster path.
        int numberOfRepeatingLevels = getNumberOfRepeatingLevels(rosterSource);

        // Build the xpath from the first element in the rostersource expression up to 1 or more levels deep
        //   into the rostersource expression. A normalized expression must have indices at all of the repeating levels.
        ElementPathExpression parent = buildPartialElementPath(rosterSourceElementPath, numberOfRepeatingLevels - 1);

        APDataCollection dataCollection = this.dataManager.getAPDataCollection();
        int[] newIndices = null;

        HTMLBasedVariableSubstitutor variableSubstitutor = null;

        final HTMLDataContainer htmlDataContainer = this.dataManager.getHTMLDataContainer();
        // Substitution starts from the current state's ids; a related index replaces them before
        // the index expression is normalized.
        variableSubstitutor = new HTMLBasedVariableSubstitutor(dataCollection, existingIndex.getIdArray(), htmlDataContainer);

        // Determine if the current related index needs to be calculated and set 
        // in the context
        String relatedIndex = indexPageElement.getRelatedIndex();
        if (relatedIndex != null) {
            ElementPathExpression relatedIndexXPath = new ElementPathExpression(relatedIndex);
            // Related indices this manager already holds are reused as they are; only unknown ones
            // are resolved from the document.
            int[] relatedIndices = this.getCurrentIdArray(relatedIndexXPath.getExpressionWithOnlyElementHierarchy());
            if (relatedIndices == null) {
                String originalRelatedIndex = relatedIndex;
                relatedIndex = variableSubstitutor.normalize(relatedIndex);
                if (variableSubstitutor.encounteredResolutionIssue()) {
                    LOGGER.warning("Issue calculating related index expression: " + originalRelatedIndex);
                    LOGGER.warning(IndexManager.RETURNING_INDEX_LOG_MSG + defaultIndexToReturnWhenDerivationFails);
                    return defaultIndexToReturnWhenDerivationFails;
                }

                relatedIndexXPath.setExpression(relatedIndex);

                relatedIndices = dataCollection.normalizeXPathExpressionToIdArray(relatedIndexXPath, null);
                if (relatedIndices == null) {
                    LOGGER.warning("Related index XPath: " + relatedIndexXPath.toString() + " is not a valid XPath for the current document in scope.");
                    LOGGER.warning(IndexManager.RETURNING_INDEX_LOG_MSG + defaultIndexToReturnWhenDerivationFails);
                    return defaultIndexToReturnWhenDerivationFails;
                }
                // Storing the related indices also clears the preconditions cache and moves
                // lastElementPath to the related path. If the index expression then fails, the
                // default is returned and this change stays.
                setCurrentIdArray(relatedIndexXPath.getExpressionWithOnlyElementHierarchy(), relatedIndices);
            }
            variableSubstitutor.setIndices(relatedIndices);
        }

        String indexPath = indexPageElement.getIndex();
        indexPath = variableSubstitutor.normalize(indexPath);
        // The substitutor's flag is never reset, but an issue from the related index has already
        // returned, so a flag here comes from the index expression.
        if (variableSubstitutor.encounteredResolutionIssue()) {
            LOGGER.warning("Issue calculating index expression: " + indexPageElement.getIndex());
            LOGGER.warning(IndexManager.RETURNING_INDEX_LOG_MSG + defaultIndexToReturnWhenDerivationFails);
            return defaultIndexToReturnWhenDerivationFails;
        }

        ElementPathExpression indexElementPath = new ElementPathExpression(indexPath);

        // If all the elements in this hierarchy are fully qualified then make
        // sure the
        // element exists or else create it.
        if (this.fullyQualified(indexElementPath) && !dataCollection.exists(indexElementPath, null)) {
            // Derivation can change the document: a fully qualified index path that does not exist
            // yet is created before the search below.
            dataCollection.addElement(indexElementPath, null);
        }

        // Indices are searched for from the highest level to the lowest level.
        // This ordering ensures that child relationships are dependent on
        // their parent/ancestor relationships not the other way around.

        // Search for a matching existing index.
        int[] derivedIndices = searchForExistingIndex(indexElementPath);

        // Create a new index array to hold derived indexes
        newIndices = new int[numberOfRepeatingLevels];

        int leftOff = 0;

        // Initialize capture the indices from the existing match and match.
        if (derivedIndices != null) {
            // The found ids are copied from position 0; ids beyond the roster source's number of
            // repeating levels are not copied.
            for (int ix = 0; ix < derivedIndices.length && leftOff < newIndices.length; ix++) {
                newIndices[leftOff] = derivedIndices[ix];
                leftOff++;
            }
        }

        // Figure out the indexes for the remainder of the repeating levels so
        // that we can
        // account for the insertion of new elements.
        for (int ix = leftOff; ix < newIndices.length; ix++) {

            // Build the xpath to the nearest repeating ancestor
            ElementPathExpression leftOffXPath = buildPartialElementPath(rosterSourceElementPath, ix + 1);
            // getCount receives newIndices with the levels not yet filled still zero. Indices are
            // zero-based, so the count is the position a new element would take; three existing
            // elements give 3.
            newIndices[ix] = dataCollection.getCount(leftOffXPath, newIndices);
        }

        // Only type 2 reconciles with the existing index, and only when that index has state and
        // its path contains the roster source.
        if (dataAccessType == 2) {
            ElementPathExpression existingIndexElementPath = existingIndex.getElementPathExpression();
            if (Index.hasIndexState(existingIndex) && rosterSourceElementPath.foundIn(existingIndexElementPath)) {
                // Only the parent levels (all but the last) are compared; when they differ, the
                // child found at the existing index is moved under the newly derived parent.
                if (!ArrayHelper.areEqual(existingIndex.getIdArray(), newIndices, numberOfRepeatingLevels - 1)) {
                    Aggregate aggregate = new Aggregate();
                    if (aggregate.acquireFrom(dataCollection, existingIndex.getElementPath(), existingIndex.getIdArray())) {
                        // Runs until parent has fewer levels than the existing index path, calling
                        // setSinglePredicateAt on parent's last level on each pass; the loop can
                        // end only if that call shortens parent.
                        while (parent.elementCountInHierarchy() >= existingIndexElementPath.elementCountInHierarchy()) {
                            parent.setSinglePredicateAt(null, null, parent.elementCountInHierarchy() - 1);
                        }

                        aggregate.moveTo(dataCollection, parent.getExpressionWithOnlyElementHierarchy(), newIndices);
                        StringBuilder movingMsg = new StringBuilder("Moving child aggregate: ");
                        movingMsg.append(aggregate.getElementPath());
                        movingMsg.append(" under parent: ");
                        movingMsg.append(parent.getExpressionWithOnlyElementHierarchy());
                        movingMsg.append(" from position: ");
                        movingMsg.append(ArrayHelper.prettyPrint(existingIndex.getIdArray()));
                        movingMsg.append(" to position: ");
                        movingMsg.append(ArrayHelper.prettyPrint(newIndices));
                        LOGGER.info(movingMsg.toString());
                        // The last level becomes the count under the new parent minus one, the
                        // last zero-based position; with four children there after the move it
                        // becomes 3.
                        newIndices[numberOfRepeatingLevels - 1] = dataCollection
                                .getCount(rosterSourceElementPath.getExpressionWithOnlyElementHierarchy(), newIndices) - 1;

                    }
                } else {
                    // The existing index matches the derived indices at the parent levels; when it covers all
                    // repeating levels it is kept as the derived newIndices.
                    int[] existingIndices = existingIndex.getIdArray();
                    // When the parents match and the existing index covers every repeating level,
                    // its last-level position replaces the appended-count value computed above, so
                    // the existing child is kept. A shorter existing array leaves the derived
                    // indices in place.
                    if (existingIndices.length == numberOfRepeatingLevels) {
                        newIndices = existingIndices;
                    }
                }
            }
        }

        // The result is always stored as the new state, keyed by the roster path without
        // predicates.
        Index newIndex = new Index(rosterSourceElementPath.getExpressionWithOnlyElementHierarchy(), newIndices);
        setCurrentIdArray(newIndex);
        // Only a real change between two set indices is logged.
        if (newIndex.hasIndexState() && existingIndex.hasIndexState() && !newIndex.equals(existingIndex)) {
            LOGGER.info("Index derivation adjusted index from: " + existingIndex + " to: " + newIndex);
        }
        return newIndex;

    }

    /**
     * Returns a diagnostic printout of the IndexManager.   Useful for debugging.
     * @return an String representing the state of the IndexManger.
     */
    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder();
        stateAsString.append("collection name: ");
        stateAsString.append(collectionName);
        stateAsString.append(" indices( ");
        int count = 0;
        // HashMap order, so entries print in no fixed order.
        for (Map.Entry<String, Integer> entry : currentIndices.entrySet()) {
            if (count > 0) {
                stateAsString.append(", ");
            }
            stateAsString.append(entry.getKey());
            stateAsString.append('[');
            stateAsString.append(entry.getValue());
            stateAsString.append(']');
            ++count;
        }

        stateAsString.append(")");
        return stateAsString.toString();
    }

    /**
     * This is a utility of other object that want to consume
     * <code>IdManager</code> information, and want the ids assoicated with
     * specific XPaths made available to for their purposes.
     * 
     * @param dataCollection the data collection under consideration
     * @param variables
     *            the data specified in the variables may be used by an XSL Path
     *            expression.
     * 
     * @return true if updates occurred, false otherwise
     * 
     */
    public boolean transferRelevantIdValuesToXPathVariables(final APDataCollection dataCollection, final XPathVariables variables) {
        // With nothing stored, no variables are touched.
        if (this.currentIndices.isEmpty()) {
            return false;
        }

        int updateCount = 0;
        for (final Iterator<String> iterator = this.currentIndices.keySet().iterator(); iterator.hasNext();) {
            final ElementPathExpression elementPathExpression = new ElementPathExpression(iterator.next());
            // These are the ids of every known level along that path.
            final int[] index = this.getCurrentIdArray(elementPathExpression);
            // Each stored path becomes a variable named after its last element plus Id; a key
            // ending in Loc whose id attribute is L1 puts LocId = L1. Keys sharing a last element
            // name overwrite each other in HashMap iteration order.
            if (dataCollection.exists(elementPathExpression, index)) {
                final String id = dataCollection.getAttributeText(elementPathExpression, index, "id");
                if (!StringUtilities.isEmpty(id)) {
                    final String variableLocalName = elementPathExpression.getElementName(elementPathExpression.elementCountInHierarchy() - 1);
                    variables.put(new QualifiedName(variableLocalName + "Id"), id);
                    updateCount++;
                }
            }
        }

        return updateCount > 0;
    }

    /**
     * Construct an element path that uses the <code>id</code> predicate instead of the ordinal index predicate.
     * @param index the index to adjust
     * @param dataCollection the document to use to acquire the attribute <code>id</code> from
     * @param rosterPath the X Path expression to resolve to an element path. Will be used when the argument
     * <code>index</code> is <code>null</code> or {@link Index#NULL}. This value will be ignored in all other scenarios.
     * @return the adjusted index
     */
    public Index convertToIdPredicateForm(final Index index, final APDataCollection dataCollection, final String rosterPath) {
        // A NULL index is built from rosterPath: from its position predicates when present,
        // otherwise from the current ids for that path. A set index already in id form is returned
        // as-is, without checking the document.
        Index currentIndex = index == null ? Index.NULL : index;

        // Does the current index represent the semantic of NOT HAVING a resolved index?
        if (currentIndex.equals(Index.NULL)) {
            if (StringUtilities.isEmpty(rosterPath)) {
                // Now we're under the condition where we have NO state (index) AND NO underlying element path.
                // We will return the default index.
                return Index.NULL;
            }

            ElementPathExpression rosterElementPath = new ElementPathExpression(rosterPath);
            if (ElementPathExpression.containsSpecialExpression(rosterPath)) {
                // Build up an actual index from the roster path expression.
                final int[] indices = parseIndicesFromElementPath(rosterElementPath);
                currentIndex = new Index(rosterElementPath.getExpressionWithOnlyElementHierarchy(), indices);
            } else {
                currentIndex = this.getCurrentIndex(rosterElementPath.getExpressionWithOnlyElementHierarchy());
            }

        } else if (containsIdPredicate(currentIndex.getElementPath())) {
            // No need to adjust, the element path is already in the desired form.
            return currentIndex;
        }

        if (!currentIndex.hasIndexState()) {
            // Now we're in the condition where there is no index state.
            return Index.NULL;
        }

        final Aggregate aggregate = new Aggregate();
        // Keeps the ids and rewrites the path with id predicates at every level; if no aggregate
        // is found at those ids, NULL is returned.
        if (aggregate.acquireFrom(dataCollection, currentIndex.getElementPath(), currentIndex.getIdArray())) {
            // regenerate the id using the ID predicate.
            String normalizedRosterPath = ElementPathExpression.create(aggregate, true).getExpressionWithAllPredicates();

            // this will be a roster path with ALL level resolved using the id predicate.
            return new Index(normalizedRosterPath, currentIndex.getIdArray());
        }

        return Index.NULL;
    }

    /**
     * Is the supplied elementPath built using the "@id" predicate?
     * @param elementPath the elementPath to test
     * @return true if the supplied element path has been built by the convertToIdPredicateForm method.
     */
    private static boolean containsIdPredicate(String elementPath) {
        return ElementPathExpression.containsSpecialExpression(elementPath) && elementPath.contains(ID_PREDICATE);
    }

    /**
     * Generate an Index from the supplied parameters.
     * @param index the index to adjust
     * @param dataCollection the document to use to acquire the attribute <code>id</code> from
     * @param rosterPath the X Path expression to resolve to an element path. Will be used when the argument
     * <code>index</code> is <code>null</code> or {@link Index#NULL}; otherwise the element path of <code>index</code> is used.
     * @return The adjusted index
     */
    public Index convertToIndexForm(final Index index, final APDataCollection dataCollection, final String rosterPath) {
        Index currentIndex = index == null ? Index.NULL : index;
        int[] indices = null;

        // Does the current index represent the semantic of NOT HAVING a resolved index?
        if (currentIndex.equals(Index.NULL)) {
            if (StringUtilities.isEmpty(rosterPath)) {
                // Now we're under the condition where we have NO state (index) AND NO underlying element path.
                // We will return the default index.
                return Index.NULL;
            }

            if (ElementPathExpression.containsSpecialExpression(rosterPath)) {
                final ElementPathExpression rosterElementPath = new ElementPathExpression(rosterPath);

                // Id-predicate paths are resolved against the document, while position paths are
                // parsed. The returned index keeps rosterPath with its predicates.
                if (containsIdPredicate(rosterPath)) {
                    indices = dataCollection.normalizeXPathExpressionToIdArray(rosterElementPath, null);
                } else {
                    indices = parseIndicesFromElementPath(rosterElementPath);
                }
                return new Index(rosterPath, indices);
            } else {
                return this.getCurrentIndex(rosterPath);
            }
        }
        // For a set index only its element path is used: its ids and rosterPath are ignored, and
        // the ids are derived afresh. The recursion goes only one level deep, because the NULL
        // branch always returns.
        return this.convertToIndexForm(Index.NULL, dataCollection, index.getElementPath());
    }
}
