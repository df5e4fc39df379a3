package com.quatator.trandef.provider.builtin;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.product.Artifact;
import com.quatator.product.Dependency;
import com.quatator.product.Product;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.product.VersionKey;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.FileResource;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.resource.SimpleXMLResourceProvider;
import com.quatator.shared.APException;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.behavior.BehaviorEntry;
import com.quatator.trandef.behavior.WhereClause;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.provider.HotField;
import com.quatator.trandef.provider.IModifier;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.StringUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;

/**
 * An <code>ITransactionDefinitionProvider</code> implementation which utilizes
 * a XML based behavior repository to deliver its necessary components. 
 * <p><br>
 * The XML based behavior repository, in the form of a <code>Document</code>
 * object, is converted into an <code>APDataCollection</code> which is then
 * used to populate the provider.
 *
 */
public class XMLTransactionDefinitionProvider extends AbstractBehaviorTransactionDefinitionProvider  {

    /**
     * <b>Constant Field Values.</b>
     */
    private static final long serialVersionUID = -3003543671696707812L;
    /**
     * A <code>List</code> containing no <code>WhereClauses</code> but containing
     * the constant <code>WhereClause.NONE</code>.  This is a singleton List.
     */
    private static final List<WhereClause[]> NO_WHERE_CLAUSES =
            allocateNoWhereClauses();

    /**
     * The <code>ElementPathExpression</code> used to identify XML behavior
     * elements.  The expression's path is <code>behavior</code>.  The expression
     * has no predicates.
     */
    private static final ElementPathExpression BEHAVIOR_XPATH =
        new ElementPathExpression("behavior");

    /**
     * Allocates at runtime the one singleton <code>WhereClause.NONE</code>
     * constant.
     * @return A <code>List</code> containing <code>WhereClause.NONE</code> as
     * its only element. 
     */
    private static List<WhereClause[]> allocateNoWhereClauses() {
        // This is a mutable list that every caller shares through NO_WHERE_CLAUSES. It must stay
        // unmodified so that it always holds exactly WhereClause.NONE.
        List<WhereClause[]> noWhereClauses = new ArrayList<WhereClause[]>();
        noWhereClauses.add(WhereClause.NONE);
        return noWhereClauses;
    }

    /**
     * Translates a string XML behavior action to its <code>Integer</code>
     * counterpart contained in <code>AbstractBehaviorTransactionDefinition</code>
     * @param action The string to be translated.  Recognized values are "exclude",
     * "include", and "alter".
     * @return One of <code>AbstractBehaviorTransactionDefinition.EXCLUDE_INTEREST</code>,
     * <code>AbstractBehaviorTransactionDefinition.INCLUDE_INTEREST</code>, or
     * <code>AbstractBehaviorTransactionDefinition.ALTER_INTEREST</code>.
     * <code>null</code> is returned if no recognized value was supplied.
     */
    protected static Integer translateXMLAction(String action) {
        // action must not be null, because a switch on a null String throws NullPointerException.
        // Any text other than the three known values maps to null.
        switch (action) {
        case "exclude":
            return EXCLUDE_INTEREST;
        case "alter":
            return ALTER_INTEREST;
        case "include":
            return INCLUDE_INTEREST;
        default:
            return null;
        }
    }

    /**
     * Uses the supplied <code>Resource</code> to locate the XML behavior 
     * repository and create an <code>APDataCollection</code> from it.
     * @param behaviorResource The <code>Resource</code> to use
     * @return An <code>APDataCollection</code> object containing  the XML
     * loaded with the contents of the behavior repository.
     * @exception ResourceException The behavior repository was not found
     */
    protected static APDataCollection readRulebase(Resource behaviorResource)
        throws ResourceException {

        // Retrieve the singleton 'ProductDefinitionsManager' object
        ProductDefinitionsManager productDefinitionsManager =
                ProductDefinitionsManager.get();
        // Extract the behavior resource provider from the manager
        SimpleXMLResourceProvider behaviorResourceProvider =
                (SimpleXMLResourceProvider)productDefinitionsManager.getResourceProvider(ResourceType.DTR_BEHAVIOR);
        // Extract the compiled behavior entities maintained within the entity provider.
        Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledBehaviors =
                behaviorResourceProvider.getCompiledResourceEntities();
        // Generate the behavior key based upon the supplied resource's key and
        // version number.
        ResourceEntityKey behaviorResourceKey =
                ResourceEntityKey.create(new Comparable[] {
                        behaviorResource.getKey(),
                        behaviorResource.getVersionNumber() });
        // Attempt to locate the previously compiled behavior resource entity
        // The 'get' method from the 'Map' interface returns 'null' if no mapping
        // exists for the requested key.  Otherwise, the...
        CompiledResourceEntity behaviorEntity =
                compiledBehaviors.get(behaviorResourceKey);
        // ...compiled object (cast to Document which it invariably is for this resource then it is returned.
        Document behaviorXMLRepositoryDoc = (Document)behaviorEntity.getCompiledObject();
       
        // The root element's name becomes the collection name. loadAdditionalFieldsToShred later
        // uses this name as the root for its IdIterator.
        return new APDataCollection(behaviorXMLRepositoryDoc.getRootElement().getName(), behaviorXMLRepositoryDoc);
    }

    /**
     * Extracts the <code>WhereClause</code> objects from the supplied behavior
     * repository, defined by <code>behaviorXMLRepository</code>.  If
     * <code>behaviorIx</code> is supplied with the value <code>-1</code> the
     * <code>WhereClause</code> is assumed to reside outside the scope of any
     * particular behavior; i.e. at the root of the document.  Any other value
     * indicates the index of the position with respect to the
     * <code>behavior</code> element.
     * @param behaviorXMLRepository The XML behavior repository to use
     * @param behaviorIx The index of the behavior element to process.  Or
     * <code>-1</code> if the <code>WhereClause</code> lies outside the scope
     * of any particular behavior element.
     * @return A <code>List</code> containing <code>WhereClause</code> arrays
     * as defined by the XML behavior repository.  If no <code>WhereClause</code> 
     * objects were found a <code>List</code> with the sole contents 
     * <code>WhereClause.NONE</code> is returned.
     */
    protected static List<WhereClause[]> getWhereClauses(APDataCollection behaviorXMLRepository,
            int behaviorIx) {

        // Define the appropriate prefix for fields related to 'where' clauses,
        // based on whether it's resource based or behavior based
        String fieldNamePrefix = "behavior[" + behaviorIx + "].";

        // This index array is reused for every where and preCondition. Slot 0 is the where index
        // and slot 1 is the preCondition index. The behavior index is not in this array; it is
        // written literally into the prefix, for example "behavior[3].".
        int[] indices = new int[2];

        // Check if it's resource based and if so override the prefix
        if (-1 == behaviorIx) {
            // -1 selects the where elements directly under the root, so the paths become "where"
            // and "where.preCondition".
            fieldNamePrefix = "";
        }

        // Determine the number of <where> elements which
        // must be examined from the current <behavior> element
        int whereCount = behaviorXMLRepository.getCount(fieldNamePrefix + "where");
        // The shared constant is returned, so callers must not add to or remove from this list.
        if (whereCount == 0) {
            return NO_WHERE_CLAUSES;
        }

        List<WhereClause[]> whereClauseList = new ArrayList<WhereClause[]>(whereCount);
        // For each "where" clause....
        for (int whereIx = 0; whereIx < whereCount; whereIx++) {
            // Set the index value of the 'where' clause to be examined
            indices[0] = whereIx;
            // Determine the number of pre-conditions contained in the current <where> element
            int countActionPreconditions = behaviorXMLRepository.getCount(fieldNamePrefix + "where.preCondition",
                                                                          whereIx);
            // A where with no preCondition elements still yields one entry, an empty array.
            List<WhereClause> whereClauses = new ArrayList<WhereClause>(countActionPreconditions);
            // For each precondition/condition....
            for (int preConditionIx = 0; preConditionIx < countActionPreconditions; preConditionIx++) {
                // Set the index value of the 'precondition' to be examined
                indices[1] = preConditionIx;
                // Obtain the value of the 'precondition' attribute of 'name'
                String preConditionName =
                        behaviorXMLRepository.getFieldValue(fieldNamePrefix + "where.preCondition.@name", indices, null);

                // Obtain the value of the 'precondition' attribute of 'isSetRequested'
                String isSetRequested =
                    behaviorXMLRepository.getFieldValue(fieldNamePrefix + "where.preCondition.@isSetRequested", indices,
                                                        Boolean.FALSE.toString());

                // Obtain the value of the 'precondition' attribute of 'isCountRequested'
                String isCountRequested =
                    behaviorXMLRepository.getFieldValue(fieldNamePrefix + "where.preCondition.@isCountRequested",
                                                        indices, Boolean.FALSE.toString());

                // Obtain the value of the 'precondition' element
                String preConditionValue =
                        behaviorXMLRepository.getFieldValue(fieldNamePrefix + "where.preCondition", indices, null);

                // Instantiate the 'WhereClause' object
                WhereClause whereClause =
                        new WhereClause(preConditionName, preConditionValue, Boolean.parseBoolean(isSetRequested),
                                        Boolean.parseBoolean(isCountRequested));

                // Add the 'WhereClause' object to the list
                whereClauses.add(whereClause);
            }

            // Append the array of 'WhereClause' objects to the list
            whereClauseList.add(ArrayHelper.copyToArray(whereClauses, WhereClause.class));
        }
        
        return whereClauseList;
    }

    /**
     * Generate and return the compound key associated to the specified 
     * <code>forIx</code>, defined at the specified 
     * <code>behaviorIx</code>.
     * @param behaviorXMLRepository The APDataCollection containing the XML 
     * behavior repository
     * @param behaviorIx The index of the behavior whose interest keys are to be 
     * processed.
     * @param forIx The index of the behavior/for key pair to process.
     * @param delimiter The delimiter used to construct the compound key
     * @return The compound key
     */
    protected static CompoundKey generateCompoundKey(APDataCollection behaviorXMLRepository, 
                                           int behaviorIx, 
                                           int forIx,
                                           String delimiter) {
        // Obtain the value of the current interest element
        String forValue = behaviorXMLRepository.getFieldValue("behavior.for", behaviorIx, forIx, null);
        // Generate the partitioned compound key
        return new CompoundKey(forValue, delimiter, true);
    }

    /**
     * Utility method that registers the behaviors defined
     * by the supplied <code>transactionDefinitionBehaviorDataCollection</code>.
     * @param transactionDefinitionBehaviorDataCollection An XML fragment containing all of
     * the behaviors to be registered.  This is typically a APDataCollection 
     * created from a XML based behavior repository file.
     * @param delimiter The delimiter used to construct compound keys
     * @param behaviorResource The resource the behaviors were read from
     * @return A List of the registered BehaviorEntry objects which carry an id.
     * @throws IOException Failure to load necessary resource with property file.
     * @throws APException Thrown if a behavior weight is invalid.
     */
    @SuppressWarnings("unchecked")
    protected List<BehaviorEntry<Integer>> loadBehaviors(APDataCollection transactionDefinitionBehaviorDataCollection,
                                               String delimiter, Resource behaviorResource) 
        throws APException, IOException {

        List<BehaviorEntry<Integer>> behaviorEntries = new ArrayList<BehaviorEntry<Integer>>();

        // Obtain list of 'WhereClause' objects currently at the ROOT level within the XML document (not behavior specific)
        List<WhereClause[]> resourceLevelWhereClausesList = getWhereClauses(transactionDefinitionBehaviorDataCollection, -1);
        // Extract the resource level 'where' clause if-and-only-if there is one....
        WhereClause [] resourceLevelWhereClauses = WhereClause.NONE;
        // getWhereClauses never returns an empty list: it returns either NO_WHERE_CLAUSES or one
        // array per root-level where. So this always takes element 0, and only the first
        // root-level where is merged into each behavior. When there is no root-level where, it is
        // WhereClause.NONE.
        if ( !resourceLevelWhereClausesList.isEmpty() ) {
            resourceLevelWhereClauses = resourceLevelWhereClausesList.get(0);
        }
        
        for (int[] behaviorIxArray : transactionDefinitionBehaviorDataCollection
                .createIndexTraversalBasis(BEHAVIOR_XPATH)) {
            // Obtain the associated 'do.action' value belonging to the current specific 'behavior' element contained within a behavior doc
            String action = transactionDefinitionBehaviorDataCollection
                    .getFieldValue("behavior.do.@action", behaviorIxArray, null);
            // translate value to action
            Integer interest = translateXMLAction(action);
            // Obtain the list of 'WhereClause' objects currently at the behavior level within the XML document (not resource based)
            List<WhereClause[]> behaviorSpecificWhereClausesList = getWhereClauses(transactionDefinitionBehaviorDataCollection, behaviorIxArray[0]);

            // Determine the number of 'for' elements currently present within an specific 'behavior' element within the behavior repository
            int forCount = transactionDefinitionBehaviorDataCollection.getCount("behavior.for", behaviorIxArray[0]);
            // A behavior with no for elements registers nothing, and its where clauses and
            // properties are never read.
            for (int forIx = 0; forIx < forCount; forIx++) {
                // Each for element yields one key. All where alternatives of this behavior are
                // registered under that key.
                CompoundKey key =
                    generateCompoundKey(transactionDefinitionBehaviorDataCollection, behaviorIxArray[0], forIx, delimiter);

                // Retrieve optional 'id' behavior attribute
                String behaviorId =
                    transactionDefinitionBehaviorDataCollection.getFieldValue("behavior.@id", behaviorIxArray[0], forIx,
                                                                              null);

                // Retrieve optional 'debug' behavior attribute
                boolean debuggingOn =
                    AppProperties.determineTrueFalseValue(transactionDefinitionBehaviorDataCollection.getFieldValue("behavior.@debug",
                                                                                                                    behaviorIxArray[0],
                                                                                                                    forIx,
                                                                                                                    Boolean.FALSE.toString()),
                                                          false);

                // Each where element of a behavior is a separate alternative, and each one gets
                // its own registration. For example, a behavior with 2 for elements and 3 where
                // elements registers 6 interest entries, and for an alteration it also registers 6
                // modifier sets.
                for (WhereClause[] behaviorSpecificWhereClauses : behaviorSpecificWhereClausesList) {

                    // Merge the resource level 'where' clauses with the specific behavior level 'where' clause
                    WhereClause[] whereClauses =
                        ArrayHelper.combine(behaviorSpecificWhereClauses, resourceLevelWhereClauses, WhereClause.class);

                    // Register the behavior entry within the interest repository based upon appropriate component without specific designation
                    BehaviorEntry<Integer> behaviorEntry = registerInterestLevel(key, whereClauses, interest);
                
                    // Only interest entries that carry an id are returned to the caller. Entries
                    // without an id are still registered, but they are not handed to
                    // registerBehaviors.
                    if (behaviorId != null) {
                        behaviorEntry.setId(behaviorId);
                        behaviorEntries.add(behaviorEntry);
                    }
                    
                    // Set the debugging flag for the behavior level
                    behaviorEntry.setDebuggingOn(debuggingOn);

                    // If debug is enabled, handle the debugging filter
                    String debugFilter = null;
                    // The key is declared outside the debug branch so that the modifier entry
                    // below can reuse the same filter as the interest entry.
                    CompoundKey debugFilterKey = null;
                    if (debuggingOn) {
                        debugFilter =
                            transactionDefinitionBehaviorDataCollection.getFieldValue("behavior.@debugFilter",
                                                                                         behaviorIxArray[0], forIx, null);
                        // A missing, empty or whitespace-only debugFilter means every field is
                        // traced.
                        if (StringUtilities.isEmptyOnTrim(debugFilter)) {
                            debugFilterKey = ALL_FIELDS;
                        } else {
                            debugFilterKey = new CompoundKey(debugFilter, delimiter, true);
                        }
                        behaviorEntry.setDebugFilter(debugFilterKey);
                    }
                    
                    // Process optional behavior weight
                    String weightValue = transactionDefinitionBehaviorDataCollection.getFieldValue("behavior.@weight", behaviorIxArray[0], forIx, null);
                    // Zero is both the default and the "no weight given" value. For the modifier
                    // entry below, a weight of 0 is never set, even if it was written explicitly.
                    byte weight=0;
                    if (! StringUtilities.isEmptyOnTrim(weightValue)) {
                        try {
                            // Byte.parseByte accepts only -128 to 127. A value of "128", or any
                            // non-numeric text, ends the whole load with an APException that
                            // quotes the behavior's XML. By then the interest entry for this
                            // for/where pair has already been registered.
                            weight = Byte.parseByte(weightValue);
                            behaviorEntry.setWeight(weight);
                        } catch (NumberFormatException nfException) {
                            throw new APException("Weight value of "
                                                         + weightValue + " is out of range. Acceptable range is between "
                                                         + Byte.MIN_VALUE + " and " + Byte.MAX_VALUE + " inclusive."
                                                         + " Behavior in error: "
                                                         + transactionDefinitionBehaviorDataCollection.getXMLFragment(BEHAVIOR_XPATH.getExpressionWithAllPredicates(),
                                                                                                                         behaviorIxArray),
                                                     nfException);
                        }
                    }

                    // If it's an alteration then build the 
                    // AlterationSet and add it to the set of modifiers
                    if (interest.intValue() == INTEREST_LEVEL_ALTER) {
                        // The property list depends only on the behavior index. So each for/where
                        // pair gets its own array, built from the same properties.
                        PageEntityModifier[] alterationSet = buildPageEntityModifierSet(transactionDefinitionBehaviorDataCollection, behaviorIxArray[0], behaviorResource);
                        BehaviorEntry<IModifier[]> modifierBehavior =
                            registerModifierSet(key, whereClauses, alterationSet);                        
                        // Modifier entries are never added to the returned list. They receive
                        // behaviorId even when it is null.
                        modifierBehavior.setId(behaviorId);
                        if (0 != weight) modifierBehavior.setWeight(weight);
                        
                        // Set the debugging flag for the behavior level
                        modifierBehavior.setDebuggingOn(debuggingOn);

                        // debugFilterKey is non-null only on this path, because it was set above
                        // whenever debuggingOn is true.
                        if (debuggingOn) {
                            modifierBehavior.setDebugFilter(debugFilterKey);
                        }
                    }                   
                }

            }
        }
        return behaviorEntries;
    }

    /**
     * Populate the set of hot-fields defined within the behavior doc. 
     * The behavior doc is processed and returned
     * @param transactionDefinitionBehaviorDataCollection An <code>APDataCollection</code>
     * containing the behaviors loaded from a XML behavior repository.
     * @param delimiter The delimiter used to construct compound keys
     * @return a <code>Map</code> object containing the <code>HotField</code>
     * objects defined within the behavior;
     */
    protected Map<CompoundKey,HotField> loadHotFields(APDataCollection transactionDefinitionBehaviorDataCollection, 
                                            String delimiter) {
        // Parse the hot fields into a map
        Map<CompoundKey,HotField> hotFields = HotField.parse(transactionDefinitionBehaviorDataCollection, delimiter);

        // Hot fields are registered in the iteration order of the map that HotField.parse returns.
        for (Iterator<Map.Entry<CompoundKey,HotField>> it = hotFields.entrySet().iterator(); it.hasNext();) {
            Map.Entry<CompoundKey,HotField> entry = it.next();
            // Register the hotfield.
            registerHotField(entry.getKey(), entry.getValue());
        }
        return hotFields;
    }

    /**
     * Loads the behavior document additional fields to shred tag
     * @param transactionDefinitionBehaviorDataCollection  data collection for to look for the additional fields to shred tag
     */    
    protected void loadAdditionalFieldsToShred(APDataCollection transactionDefinitionBehaviorDataCollection) {
        ElementPathExpression additionalFieldToShredXPath =
            new ElementPathExpression("additionalFieldToShred");

        IdIterator additionalFieldToShred =
            new IdIterator(additionalFieldToShredXPath, transactionDefinitionBehaviorDataCollection
                    .getName());

        int[] additionalFieldToShredIxArray;
        String additionalFieldToShredId;

        // findNext returns null once no further additionalFieldToShred element remains.
        while ((additionalFieldToShredIxArray = additionalFieldToShred.findNext(transactionDefinitionBehaviorDataCollection)) != null) {
            additionalFieldToShredId =
                transactionDefinitionBehaviorDataCollection.getFieldValue(
                        "additionalFieldToShred.@name",
                        additionalFieldToShredIxArray, null);

            // If the name attribute is missing, null is registered.
            registerAdditionalFieldToShred(additionalFieldToShredId);
        }

    }

    
    /**
     * Uses the supplied <code>Resource</code> to locate the XML behavior 
     * repository and populate a <code>BehaviorResourceProvider</code> to 
     * contain those behaviors.  This method makes great use of the included
     * utility methods in this class to parse the behavior repository and
     * associate each <code>BehaviorEntry</code> with the supplied 
     * <code>Resource</code> and register each of them with the
     * <code>BehaviorResourceProvider</code>.
     * @param behaviorResource The <code>Resource</code> to use
     * @throws APException An error occurred during the process
     */
    private void initializeBehaviorRepository(Resource behaviorResource) throws APException {
        try {
            // Create the APDataCollection to hold the behavior repository
            // with this provider
            APDataCollection transactionDefinitionBehaviorDataCollection = readRulebase(behaviorResource);
            // If the document defines no delimiter, "/" is used. The same delimiter splits the for
            // keys, the debug filters and the hot-field keys read from this resource.
            String delimiter = transactionDefinitionBehaviorDataCollection.getFieldValue("delimiter", "/");
            
            // If the element is absent, the value defaults to an empty string.
            String preConditionsGlobalDefaultValue = transactionDefinitionBehaviorDataCollection.getFieldValue("preConditionGlobalDefaultValue", "");
            
            // This is registered per resource and before any of that resource's behaviors are
            // loaded.
            registerPreConditionsGlobalDefaultValue(preConditionsGlobalDefaultValue);

            BehaviorResourceProvider behaviorResourceProvider = TransactionDefinitionManager.getBehaviorResourceProvider(); 

            List<BehaviorEntry<Integer>> behaviors = loadBehaviors(transactionDefinitionBehaviorDataCollection, delimiter, behaviorResource);
            
            // Only the id-bearing entries from loadBehaviors are associated with this transaction
            // and resource.
            behaviorResourceProvider.registerBehaviors(transactionId, behaviorResource, behaviors);
            
            Map<CompoundKey,HotField> hotFieldsForResource = loadHotFields(transactionDefinitionBehaviorDataCollection, delimiter);
            
            behaviorResourceProvider.registerHotFields(transactionId, behaviorResource, hotFieldsForResource);
            
            // This runs last, after the behaviors and hot fields of this resource are registered.
            loadAdditionalFieldsToShred(transactionDefinitionBehaviorDataCollection);

        } catch (Exception ex) {
            // Every failure is rethrown as an APException, so callers see one exception type. This
            // covers a missing resource, an unparsable weight, and a cast or null dereference
            // while reading the repository.
            throw APException.create(ex);
        }
    }

    /**
     * Loads the behaviors of the product and, recursively, of its dependencies.
     * @param product this is the product that contains the behavior artifacts
     * @throws APException if there is an error loading the behaviors
     */
    private void loadBehaviors (Product product)
        throws APException {
        // get the behavior artifact collection filtered by the allowed artifact type to retrieve only behaviors
        Artifact[] behaviorArtifacts = product.getArtifacts(ResourceType.DTR_BEHAVIOR);
        // A product's own behavior artifacts are loaded before those of any dependency.
        for (int ix = 0; ix < behaviorArtifacts.length; ix++) {
            initializeBehaviorRepository(behaviorArtifacts[ix].getResource());
        }
        
        Dependency[] dependencies = product.getDependencies();
        Product dependentProduct = product;
        // Dependencies are walked depth-first in declared order. There is no record of products
        // already visited, so a product reached through two dependency paths is loaded once per
        // path.
        for (Dependency dependency : dependencies) {
            dependentProduct = dependency.getDependentProduct();
            loadBehaviors(dependentProduct);
        }
    }

    
    /** {@inheritDoc} */
    @Override
    public void initialize() throws APException {
        
        String behaviorNames = getBehaviorRepositoryName();
        
        // If there's no behaviors identified then we will go find them in the product manager.
        if (! BaseValidator.checkIsEmpty(behaviorNames)) {
        
            // The behavior name may have had more than one behavior repository names separated by a semi-colon
            String behaviors[] = behaviorNames.split(";");

            // we want to get all the fileResources of potentially multiple behaviors
            Resource[] behavorResources = FileResource.getFileResources(behaviors, null);

            for (int ix = 0; ix < behavorResources.length; ix++) {
                initializeBehaviorRepository(behavorResources[ix]);
            }
        } else {
            // get the product manager and search for the product. We need to walk through the product hierarchy
            // collecting all the artifacts from all the products under this product.
            ProductDefinitionsManager productDefinitionsManager = ProductDefinitionsManager.get();
            VersionKey versionKey = new VersionKey(lob, version);
            Product product = productDefinitionsManager.getProduct(versionKey, true);
            loadBehaviors(product);
            
        }
        // Determine whether we should defer an automatic injection of the behavior.
        boolean deferAutoReadOnly =
            AppProperties.getAppProperties()
                .getTrueFalseBooleanProperty("defer_auto_read_only", false);
        
        // The read-only behavior for locked work items is added after every repository has been
        // loaded. Setting defer_auto_read_only to true skips it.
        if(!deferAutoReadOnly) {
            addMakeTransactionReadOnlyWhenWorkItemLockedBehavior();            
        }
    }

    /**
     * @return the assigned behavior repository identifier, or <code>null</code> if
     * the resource is not assigned.
     */
    protected String getBehaviorRepositoryName() {
        // For a transactionId of T, the property read is "TDP.T.behavior".
        return AppProperties.getAppProperties().getStringProperty("TDP."+transactionId+".behavior", null);
    }

    /**
     * Generates a <code>PageEntityModifier[]</code> from a <code>&lt;behavior&gt;</code>
     * element within the behavior repository of a <code>document</code>
     * @param behaviorXMLRepository A APDataCollection containing the XML behavior
     * repository
     * @param behaviorIx The index of the <code>&lt;behavior&gt;</code> element to
     * read from the behavior repository
     * @param behaviorResource The instance of the behavior resource
     * @return A <code>PageEntityModifier[]</code> object that describes the
     * particular <code>&lt;behavior&gt;</code> element that was processed. 
     */
    protected PageEntityModifier[] buildPageEntityModifierSet(APDataCollection behaviorXMLRepository,
        int behaviorIx, Resource behaviorResource) {
        
        String behaviorId = behaviorXMLRepository.getFieldValue("behavior.@id", behaviorIx, null);

        // Determine the number of <property> elements defined within the current <behavior> element
        int propertyCount = behaviorXMLRepository.getCount("behavior.do.property", 
                behaviorIx);
        // create a list for the generated alteration objects to be placed in
        List<PageEntityModifier> alterationSet = new LinkedList<PageEntityModifier>();
        // One Aggregate instance is refilled for each property, so createPageEntityModifier
        // receives the same object on every call.
        Aggregate propertyAggregate = new Aggregate();

        int[] idArray = new int[2];
        idArray[0] = behaviorIx;

        for (int propIx = 0; propIx < propertyCount; propIx++) {
            idArray[1] = propIx;

            propertyAggregate.acquireFrom(behaviorXMLRepository,
                    "behavior.do.property", idArray);

            // Subclasses can override createPageEntityModifier to supply their own modifier type.
            // Every property goes through that override.
            PageEntityModifier modifier =  createPageEntityModifier(propertyAggregate);
            // With a null resource, modifiers are created without resource bundle information.
            if (null != behaviorResource) {
                modifier.initializeResourceBundleInfo(behaviorResource, behaviorId);
            }
            
            alterationSet.add(modifier);
        }
        return ArrayHelper.copyToArray(alterationSet, PageEntityModifier.class);
    }

    /**
     * Creates a PageEntityModifier object from the aggregate. Implementing classes
     * can create their own type of PageEntityModifier and override this method.
     * @param propertyAggregate this is the aggregate that contains the data that defines the PageEntityModifier 
     * @return the PageEntityModifier
     */
    protected PageEntityModifier createPageEntityModifier(
            Aggregate propertyAggregate) {
        return PageEntityModifier.create(propertyAggregate);
    }

    /** @return <code>true</code> */
    public boolean isPersisted() {
    	// This provider reports itself as persisted regardless of any value passed to
    	// setIsPersisted.
    	return true;
    }

    /** Ignored; this provider is always persisted. */
    public void setIsPersisted(boolean isPersisted) {
    }

}
