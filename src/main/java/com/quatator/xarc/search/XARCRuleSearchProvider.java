package com.quatator.xarc.search;

import com.quatator.connector.model.XArcConnector;
import com.quatator.connector.model.XArcRules;
import com.quatator.connector.model.XArcRulesSet;
import com.quatator.html.elements.BaseElement;
import com.quatator.key.MultiPartKey;
import com.quatator.pagebuilder.Page;
import com.quatator.product.Artifact;
import com.quatator.product.EntityType;
import com.quatator.product.Product;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.product.searching.Basis;
import com.quatator.product.searching.EntityReference;
import com.quatator.product.searching.IResourceSearchProvider;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.product.searching.Result;
import com.quatator.product.searching.SelectionCriterion;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.IResourceProvider;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.resource.XMLCompiledResourceEntity;
import com.quatator.shared.APException;
import com.quatator.trandef.PageLibraryResourceProvider;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.trandef.searching.SearchCoordinator;
import com.quatator.xarc.rule.RuleSetManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Element;

/**
 * Search provider that looks for rules that are used by a screen field and for fields used by an XArc rule.
 */
public class XARCRuleSearchProvider implements IResourceSearchProvider {
	/**
	 * The first three entries have no context basis and are served by select without a context.
	 * The last two map a field to its rules and a rule to the pages using it.
	 */
	private static final ResourceSearchEntry[] RESOURCE_SEARCH_PROVIDER_REPOSITORY = {
		//all the XARC Rules in the application
		new ResourceSearchEntry(null,
				new Basis(ResourceType.XARC_RULE, EntityType.RULE_LIBRARY),
				XARCRuleSearchProvider.class.getName()),

		//Find a specific rule
		new ResourceSearchEntry(null,
				new Basis(ResourceType.XARC_RULE, EntityType.RULE),
				XARCRuleSearchProvider.class.getName()),

		//Find the field elements referenced by rules
		new ResourceSearchEntry(null,
				new Basis(ResourceType.XARC_RULE, EntityType.FIELD_ELEMENT),
				XARCRuleSearchProvider.class.getName()),

		new ResourceSearchEntry(new Basis(null, EntityType.FIELD_ELEMENT),
				new Basis(ResourceType.XARC_RULE, EntityType.RULE),
				XARCRuleSearchProvider.class.getName()),

		new ResourceSearchEntry(new Basis(ResourceType.XARC_RULE, EntityType.RULE),
				new Basis(ResourceType.TDF, EntityType.PAGE),
				XARCRuleSearchProvider.class.getName())

	};

	/** Get the search entry table of this provider.
	 * @return This object's table
	 */
	public static ResourceSearchEntry[] getResourceSearchProviderEntries() {
		return RESOURCE_SEARCH_PROVIDER_REPOSITORY;
	}

	/**
	 * This is resolved once per instance and assumes the XARC_RULE provider is a RuleSetManager.
	 */
	private final RuleSetManager relatedResourceProvider = (RuleSetManager) ResourceProvider.getResourceProvider(ResourceType.XARC_RULE);

	/**
	 * Get only the compiled resources that belong to the given product.
	 *
	 * @param returnCompiledEntities a collection of compiled entities
	 * @param product                the product to find the compiled resources for
	 * @param resourceType           the resource type
	 * @param compiledEntitiesForApplication all compiled entities of the application
	 * @return a collection of compiled entities for the product ID
	 * @throws ResourceException if an error retrieving the compiled entity
	 */
	public static Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> getCompiledEntitiesForProduct(
			Map<ResourceEntityKey, CompiledResourceEntity> returnCompiledEntities, Product product,
			ResourceType resourceType, Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledEntitiesForApplication
				) throws ResourceException {
		IResourceProvider relatedResourceProvider = ResourceProvider.getResourceProvider(resourceType);
		{
			// The boolean argument passed with the resource type is forwarded unchanged to the
			// product's artifact lookup.
			Artifact[] xmlOptionListArtifacts = product.getArtifacts(resourceType,true);

			//	determine if any compiled entries match the product's artifacts
			Set<Resource> uniqueResources = new HashSet<Resource>();
			for(Map.Entry<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledResourceEntry : compiledEntitiesForApplication.entrySet()) {
				for (Artifact a: xmlOptionListArtifacts) {
					Resource resource = a.getResource();
					// A resource is added only once, even when several compiled entries or
					// artifacts refer to it. Entries with no matching artifact are skipped.
					if (compiledResourceEntry.getValue().getResource().equals(resource) && !uniqueResources.contains(resource) ){
						uniqueResources.add(resource);
						// The key is regenerated from the resource with an empty string and null,
						// not taken from the application's map.
						ResourceEntityKey key = relatedResourceProvider.generateCompiledResourceEntityKey(resource, "",null);
						// The returned entry is a clone whose compiled object is cleared. Callers
						// get the resource of each library, not its parsed content.
						CompiledResourceEntity copy = (CompiledResourceEntity)compiledResourceEntry.getValue().clone();
						copy.setCompiledObject(null);
						returnCompiledEntities.put(key, copy);
					}
				}
			}
		}
		return returnCompiledEntities;
	}

	/**
	 * Collect the rules matching the key of the search item.
	 *
	 * @param searchItem             the search item
	 * @param keyParts               the number of key parts
	 * @param returnCompiledEntities the map the matching rules are added to
	 * @return the given map of compiled entities
	 * @throws ResourceException if an error retrieving the compiled entities
	 */
	public static Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> getCompiledEntities(EntityReference searchItem, int keyParts,
			Map<ResourceEntityKey, CompiledResourceEntity> returnCompiledEntities )
			throws ResourceException {
		ResourceType resourceType = searchItem.getResourceType();
		ResourceEntityKey searchKey = (ResourceEntityKey) searchItem.getEntityKey();
		int tagKeyPart = keyParts - 1;
		// This is the same map instance as the argument, so matches land in the caller's map,
		// which is also returned.
		Map<ResourceEntityKey, CompiledResourceEntity> downCastedMap = returnCompiledEntities;

		IResourceProvider relatedResourceProvider = ResourceProvider.getResourceProvider(resourceType);

		Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledEntitiesForApplication = relatedResourceProvider.getCompiledResourceEntities();
		
		// Rules from every library are flattened into one map keyed by rule key. If two libraries
		// hold the same key, the one iterated later replaces the value, but the entry keeps its
		// first insertion position.
		Map<ResourceEntityKey, CompiledRuleEntity> rulesMap =  new LinkedHashMap<ResourceEntityKey, CompiledRuleEntity>();
		for(Map.Entry<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledResource : compiledEntitiesForApplication.entrySet()) {
			// Every compiled entity of the provider for this resource type is expected to be a
			// CompiledRuleLibraryEntity. Any other type fails this cast.
			RuleSetManager.CompiledRuleLibraryEntity ruleLibrary = (RuleSetManager.CompiledRuleLibraryEntity)compiledResource.getValue();
			Map<ResourceEntityKey, Element> rules = ruleLibrary.getRules();
			for(Map.Entry<? extends ResourceEntityKey, Element> ruleResource : rules.entrySet()) {
				ResourceEntityKey ruleKey = ruleResource.getKey();
				rulesMap.put(ruleKey, new CompiledRuleEntity(ruleLibrary.getResource(), ruleResource.getValue()) );
			}
		}

		// With keyParts 2 the tag part is index 1. When the search key is given and that part is
		// determinate, only an exact lookup is done; otherwise every collected rule is scanned,
		// and all of them are returned when no key is given.
		if ( searchKey != null && !searchKey.partIsIndeterminate(tagKeyPart)) {
				CompiledRuleEntity entry = rulesMap.get(searchKey);
				if(entry != null)
					downCastedMap.put(searchKey, entry);
		} else {
			for(Map.Entry<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledResourceEntry : rulesMap.entrySet()) {
						// fuzzy match if a key was supplied
				if (searchKey == null || compiledResourceEntry.getKey().fuzzyEquals(searchKey)) {
					//put the searchItem on the list of return results
					downCastedMap.put(compiledResourceEntry.getKey(), compiledResourceEntry.getValue());
				}
			}
		}
		return returnCompiledEntities;
	}

	/**
	 * Retrieve the rules used by the given field.  This searches through all rules in the product definitions file to find where
	 * the field is used as a target and returns all the found matches.
	 *
	 * @param selectionCriterion The selection criterion
	 * @param results  The list of entities to be returned
	 * @throws ResourceException If there is a problem retrieving the fields
	 */
	public void getRulesForField(SelectionCriterion selectionCriterion, List<Result> results ) throws ResourceException {
		EntityReference searchItem = selectionCriterion.getSearchItem();
		EntityReference context = selectionCriterion.getContext();
		// The context is run as its own search to get the fields a rule must reference.
		SelectionCriterion fieldSelectionCriterion = new SelectionCriterion(context);
		SearchCoordinator searchCoordinator = new SearchCoordinator(ProductDefinitionsManager.get());
		List<Result> fields = searchCoordinator.select(fieldSelectionCriterion);
		Map<ResourceEntityKey, CompiledResourceEntity> returnCompiledEntities = new HashMap<ResourceEntityKey, CompiledResourceEntity>();
		// Rules are collected with two key parts. A field-to-rule search therefore always uses the
		// tag part at index 1.
		getCompiledEntities( searchItem, 2, returnCompiledEntities);
		Set<CompiledRuleEntity> uniqueResults = new HashSet<CompiledRuleEntity>();
		for (Map.Entry<? extends ResourceEntityKey, ? extends CompiledResourceEntity> entry : returnCompiledEntities.entrySet()){
			CompiledRuleEntity ruleEntity = (CompiledRuleEntity) entry.getValue();
			boolean match = ruleUsesField(fields, ruleEntity.rule);
			//if yes then add it to a set of results to return. It's a set so we can be sure we're not adding duplicates.
			if (match) {
				uniqueResults.add(ruleEntity);
			}
		}
		for (CompiledRuleEntity ruleEntity : uniqueResults) {
			// Rules whose resource has no related artifact are left out of the results.
			Artifact artifact = this.relatedResourceProvider.getRelatedArtifact(ruleEntity.getResource());
			if (artifact != null) {
				Result result = new Result(artifact, searchItem.getEntityType(), searchItem.getEntityKey(), ruleEntity);
				results.add(result);
			}
		}
	}

	/**
	 * Where-clause operands are checked before variables, and the first match returns true. In an
	 * operand or variable that has both, a field child takes precedence and the expression is then
	 * ignored.
	 */
	private boolean ruleUsesField ( List<Result> fields, Element ruleEl) throws ResourceException {
		//get step
		Element stepEl = ruleEl.getChild("step");
		Element selectNodeEl = null;
		if (stepEl != null) {
			//get selectNodes
			selectNodeEl = stepEl.getChild("selectNodes");
			if (selectNodeEl != null) {
				//get all where elements
				List<Element> whereClauses = selectNodeEl.getChildren("where");
				for (Element whereclause : whereClauses) {
					//get operator
					Element operatorEl = whereclause.getChild("operator");
					if (operatorEl == null)
						continue;
					//get all children named operand
					List<Element> operands = operatorEl.getChildren("operand");
					//get fields
					for (Element operand : operands) {
						Element fieldEl = operand.getChild("field");
						Element expressionEl = operand.getChild("expression");
						if (fieldEl != null) {
							if (compareFields( fields, fieldEl)){
								return true;
							}
						} else if (expressionEl != null) {
							if (hasMatchingFieldInExpression( expressionEl, fields))
								return true;
						}
					}
				}

				Element variablesEl = selectNodeEl.getChild("variables");
				// Without a variables element, only the where clauses decide the result.
				if (variablesEl == null)
					return false;
				List<Element> variables = variablesEl.getChildren("variable");
				for (Element variable : variables) {
					Element fieldEl = variable.getChild("field");
					Element expressionEl = variable.getChild("expression");
					if (fieldEl != null) {
						if (compareFields( fields, fieldEl)){
							return true;
						}
					} else if (expressionEl != null) {
						if (hasMatchingFieldInExpression( expressionEl, fields))
							return true;
					}
				}
			}
		}
		return false;
	}

	private boolean hasMatchingFieldInExpression(Element expressionEl, List<Result> fields)
			throws ResourceException  {
		Element expressionOperatorEl = expressionEl.getChild("expressionOperator");
		// Expects every expression to carry an expressionOperator child. Only expressionOperand
		// children holding a field take part in the match.
		List<Element> expressionOperands = expressionOperatorEl.getChildren("expressionOperand");
		for (Element expOperand : expressionOperands) {
			Element expFieldEl = expOperand.getChild("field");
			if (expFieldEl != null) {
				if (compareFields(fields, expFieldEl))
					return true;
			}
		}
		return false;
	}

	/**
	 * The rule's fieldKey is split on "/" and fuzzy-compared with the field key of each context
	 * field. A missing fieldKey never matches. Every result's compiled entity must be a
	 * BaseElement.
	 */
	private boolean compareFields(List<Result> fields, Element ruleFieldEl ) {
		String compoundKey = ruleFieldEl.getAttributeValue("fieldKey");
		if (compoundKey != null) {
			CompoundKey ruleFieldKey = new CompoundKey(compoundKey,"/");
			for (Result result : fields) {
				BaseElement searchField = (BaseElement) result.getCompiledEntity();
				CompoundKey searchKey = searchField.getFieldElementKey();
				if (searchKey.fuzzyEquals(ruleFieldKey))
					return true;
			}
		}
		return false;
	}

	/**
	 * Determine which fields are used by the given rule.  The fields are searched for in the
	 * step's where/operator child tags (using operands) and the step's selectNodes/variable/variables tags (expression/expressionOperator).
	 * Theoretically, there is only one where clause but this method does not assume that.
	 *
	 * @param searchItem  The search item, which is a rule entity
	 * @param keyParts The number of key parts
	 * @param results  The list of entities to return
	 * @throws ResourceException If there is a problem determining the fields used
	 */
	public void getFieldsForRule(EntityReference searchItem, int keyParts, List<Result> results) throws ResourceException {
		// Results are gathered in a set so a field referenced by several rules or clauses is
		// reported once.
		Map<ResourceEntityKey, CompiledResourceEntity> returnCompiledEntities = new HashMap<ResourceEntityKey, CompiledResourceEntity>();
		getCompiledEntities(searchItem, keyParts,returnCompiledEntities);
		Set<Result> uniqueResults = new HashSet<Result>();
		//Iterate over all the rules we found
		for (Map.Entry<? extends ResourceEntityKey, ? extends CompiledResourceEntity> entry : returnCompiledEntities.entrySet()){
			CompiledRuleEntity ruleEntity = (CompiledRuleEntity) entry.getValue();
			Element rule = ruleEntity.rule;
			//For each rule, get the step tag
			Element stepEl = rule.getChild("step");
			Element selectNodeEl = null;
			if (stepEl != null) {
				//get selectNodes, could exist or not
				selectNodeEl = stepEl.getChild("selectNodes");
				if (selectNodeEl != null) {
					//get all where elements
					List<Element> whereClauses = selectNodeEl.getChildren("where");
					//loop over the where clauses
					for (Element whereclause : whereClauses) {
						//get operator
						Element operatorEl = whereclause.getChild("operator");
						if (operatorEl == null)
							continue;
						//get all children named operand
						List<Element> operands = operatorEl.getChildren("operand");
						//get fields
						for (Element operand : operands) {
							Element fieldEl = operand.getChild("field");
							Element expressionEl = operand.getChild("expression");
							if (fieldEl != null) {
								getTDFField(fieldEl, searchItem.getProduct(), uniqueResults);
							} else if (expressionEl != null) {
								getFieldsInExpression( expressionEl, searchItem, uniqueResults);
							}
						}
					}
					//once all the criteria in the where clause are examined, lets search the variables tag
					Element variablesEl = selectNodeEl.getChild("variables");
					// A rule without variables moves on to the next rule. Fields already collected
					// from its where clauses are kept.
					if (variablesEl == null)
						continue;
					//retrieve all variable children tags found in the XArc Rule
					List<Element> variables = variablesEl.getChildren("variable");
					for (Element variable : variables) {
						//retrieve any field
						Element fieldEl = variable.getChild("field");
						//retrieve any expression
						Element expressionEl = variable.getChild("expression");
						if (fieldEl != null) {
							getTDFField(fieldEl, searchItem.getProduct(), uniqueResults);
						} else if (expressionEl != null) {
							getFieldsInExpression( expressionEl, searchItem, uniqueResults);
						}
					}
				}
			}
			//	We should have a list of all fields at this point for the current rule.
		}
		//Add all results back to the main results list.
		results.addAll(uniqueResults);
	}

	/**
	 * Parse an expression for the fields it contains.
	 *
	 * @param expressionEl  The expression element
	 * @param searchItem    The search item
	 * @param uniqueResults The set of unique entity results
	 * @throws ResourceException If there is a problem getting the TDF field
	 */
	private void getFieldsInExpression(Element expressionEl,  EntityReference searchItem, Set<Result> uniqueResults)
			throws ResourceException {
		Element expressionOperatorEl = expressionEl.getChild("expressionOperator");
		List<Element> expressionOperands = expressionOperatorEl.getChildren("expressionOperand");
		for (Element expOperand : expressionOperands) {
			Element expFieldEl = expOperand.getChild("field");

			if (expFieldEl != null) {
				getTDFField(expFieldEl, searchItem.getProduct(),uniqueResults);
			}
		}
	}

	private void getTDFField(Element fieldEl, Product product, Set<Result> uniqueResults) throws ResourceException {
		String compoundKey = fieldEl.getAttributeValue("fieldKey");
		// A missing or empty fieldKey adds nothing.
		if (compoundKey != null && compoundKey.length()!=0) {
			EntityReference searchItem = new EntityReference(ResourceType.TDF,
					EntityType.FIELD_ELEMENT, new CompoundKey(compoundKey,null),product );
			SelectionCriterion selectionCriterion = new SelectionCriterion( searchItem);
			SearchCoordinator searchCoordinator = new SearchCoordinator(ProductDefinitionsManager.get());
			List<Result> fields = searchCoordinator.select(selectionCriterion);
			if (fields != null && !fields.isEmpty()) {
				//if there is a matching field, lets return that.
				//there should be only one matching field
				BaseElement field = (BaseElement)fields.get(0).getCompiledEntity();
				String pageId =  field.getFieldElementKey().getPageId();
				//Find page library
				Transaction transaction = field.getParentPageElement().getOwningPage().getOwningTransaction();
				ResourceEntityKey importPageKey = transaction.getImportPageId(pageId);
				// The page library key is made of the first two parts of the transaction's import
				// page key.
				ResourceEntityKey pageLibraryKey = ResourceEntityKey.create(new Comparable<?>[] {importPageKey.getComparablePart(0),importPageKey.getComparablePart(1)});
				//need to get the page library from the page library resource id.
				PageLibraryResourceProvider pageLibraryResourceProvider = (PageLibraryResourceProvider) ResourceProvider.getResourceProvider(ResourceType.PAGE_LIBRARY);
				Map<ResourceEntityKey,XMLCompiledResourceEntity> pageLibraries = pageLibraryResourceProvider.getPageLibraryResources();
				//extract the compiled artifact for the matching page library resource
				XMLCompiledResourceEntity pageLibraryCompiledResourceEntity = pageLibraries.get(pageLibraryKey);
				if (pageLibraryCompiledResourceEntity == null) {
					return;
				}
				//identify the artifact
				Artifact pageLibraryArtifact = pageLibraryResourceProvider.getRelatedArtifact(pageLibraryCompiledResourceEntity.getResource());
				//create a result and set the appropriate values
				Result result = new Result(pageLibraryArtifact, EntityType.FIELD_ELEMENT,new ResourceEntityKey(field.getUniqueId(),null),field);
				//add the result to our unique list of results
				uniqueResults.add(result);
			}
		}
	}


	/**
	 * Find out which page elements are using the given rule.
	 *
	 * @param selectionCriterion   The selection criterion
	 * @param results  A list of entities to return
	 * @throws ResourceException If there is a problem searching the resources
	 */
	private void getPagesUsingRule(SelectionCriterion selectionCriterion, List<Result> results ) throws ResourceException {
		EntityReference context = selectionCriterion.getContext();

		SearchCoordinator searchCoordinator = new SearchCoordinator(ProductDefinitionsManager.get());
		//Search for the connectors that are using the desired rule
		EntityReference searchItem = new EntityReference(ResourceType.TDF,
				EntityType.CONNECTOR, new CompoundKey("*/*/*/*", "/"), context.getProduct() );
		SelectionCriterion connectorSelectionCriterion = new SelectionCriterion(searchItem);
		MultiPartKey ruleSearchKey = context.getEntityKey();
		List<Result> connectors = searchCoordinator.select(connectorSelectionCriterion);
		Set<Result> uniqueConnectors = new HashSet<Result>();
		//look through all connectors and compare the rule id to the rule id of the rule
		for (Result connector : connectors) {
			if (connector.getCompiledEntity() instanceof XArcConnector) {
				XArcConnector xarcConnector = (XArcConnector)connector.getCompiledEntity();
				XArcRulesSet ruleset = xarcConnector.getXArcRules();
				List<XArcRules> rules = ruleset.getXarcRules();
				for (XArcRules rule : rules) {
					ResourceEntityKey connectRuleId = rule.getRuleId();
					if (ruleSearchKey.fuzzyEquals(connectRuleId)) {
						uniqueConnectors.add(connector);
						// One matching rule is enough, so the connector is added once and its
						// other rules are skipped.
						break;
					}
				}
			}
		}
		//navigate from each matching connector to the page that owns it
		Set<Result> uniquePages = new HashSet<Result>();
		for (Result connector : uniqueConnectors) {
			XArcConnector xarcConnector = (XArcConnector)connector.getCompiledEntity();
			//retrieve the page using the pointer to the parent
			Page page = (Page) xarcConnector.getParent().getParent();
			// The result reuses the connector's artifact, but it is keyed and typed by the page.
			uniquePages.add(new Result(connector.getArtifact(), page.getEntityType(), page.getKey(), page ));
		}
		results.addAll(uniquePages);
	}

	/* (non-Javadoc)
	 * @see com.quatator.product.searching.IResourceSearchProvider#select(com.quatator.product.searching.SelectionCriterion, java.util.List)
	 */
	@Override
	public void select(SelectionCriterion selectionCriterion, List<Result> results) throws ResourceException {
		try {
			EntityReference searchItem = selectionCriterion.getSearchItem();
			EntityReference context = selectionCriterion.getContext();
			// A field-element search item is handled first, whatever the context is, and always
			// with two key parts.
			if ( searchItem.getEntityType().equals(EntityType.FIELD_ELEMENT) ) {
				//provide the fields used by the rule
				getFieldsForRule(selectionCriterion.getSearchItem(), 2, results);
				return;
			}
			Map<ResourceEntityKey, CompiledResourceEntity> rulesForRequest = new HashMap<ResourceEntityKey, CompiledResourceEntity>();
			// Without a context, only RULE and RULE_LIBRARY search items produce results. Any
			// other entity type leaves the results unchanged.
			if ( context == null ) {
				if (searchItem.getEntityType().equals(EntityType.RULE)) {
					getCompiledEntities(selectionCriterion.getSearchItem(), 2, rulesForRequest);
					prepareResults(rulesForRequest, searchItem, results);
				}else{
					if ( searchItem.getEntityType().equals(EntityType.RULE_LIBRARY) ) {
						Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> compiledEntitiesForApplication = relatedResourceProvider.getCompiledResourceEntities();
						// The resource type comes from the search item, while the candidate
						// entities come from this provider's rule resources.
						getCompiledEntitiesForProduct(rulesForRequest, searchItem.getProduct(), searchItem.getResourceType(), compiledEntitiesForApplication);
						prepareResults(rulesForRequest, searchItem, results);
					}
				}
			} else {
				// With a context, only field-to-rule and rule-to-page pairs are served. These
				// match the last two entries of the search table.
				if ( context.getEntityType().equals(EntityType.FIELD_ELEMENT) && searchItem.getEntityType().equals(EntityType.RULE)) {
					//find rules based on field
					getRulesForField(selectionCriterion, results);
				} else if (context.getEntityType().equals(EntityType.RULE) && searchItem.getEntityType().equals(EntityType.PAGE)) {
					//finding pages that utilize a given rule. Implementation will do a coarse rule search using Tdf searchCoordinator and selection criterion with context
					//then will further narrow down the list.
					getPagesUsingRule(selectionCriterion, results);
				}
			}
		} catch (APException apException) {
			// Checked APExceptions from the searches are rethrown as ResourceException, the only
			// checked type this method declares.
			throw new ResourceException(apException);
		}
	}

	/**
	 * Prepare results to return back to the caller.
	 *
	 * @param rulesForRequest  Map of compiled entities
	 * @param searchItem	The search item
	 * @param results	The list of entities to be returned
	 * @throws ResourceException If there is a problem preparing the results
	 */
	private void prepareResults(Map<ResourceEntityKey, CompiledResourceEntity> rulesForRequest,
			EntityReference searchItem, List<Result> results) throws ResourceException {
		for(Map.Entry<? extends ResourceEntityKey, ? extends CompiledResourceEntity> entry: rulesForRequest.entrySet()) {
			// Entries whose resource has no related artifact are dropped, not returned with a null
			// artifact.
			Artifact artifact = this.relatedResourceProvider.getRelatedArtifact( entry.getValue().getResource() );
			if (artifact != null) {
				Result result = new Result(artifact, searchItem.getEntityType(), entry.getKey(), entry.getValue());
				results.add(result);
			}
		}
	}

	/******************************************************************************
	 * Compiled resource entity subclass. This encapsulates access to the method
	 * we should expose.
	 *
	 */
	public static class CompiledRuleEntity extends CompiledResourceEntity {
		private static final long serialVersionUID = -1562832993531818000L;
		/* The rule element. */
		private Element rule;
		private String ruleName;
		private String ruleTitle;

		/**
		 * Constructor
		 * @param resource the resource
		 * @param rule the rule element from the XArcRules.xml
		 */
		public CompiledRuleEntity(Resource resource, Element rule) {
			super(resource);
			this.rule = rule;
			// Name and title are read once here from the rule's attributes and are null when the
			// attributes are absent.
			this.ruleName = rule.getAttributeValue("name");
			this.ruleTitle = rule.getAttributeValue("title");
		}

		/**
		 * Constructor
		 * @param resource the resource
		 */
		public CompiledRuleEntity(Resource resource) {
			// This leaves the rule, name and title null until setCompiledObject supplies a rule.
			super(resource);
		}

		/**
		 * Set the compiled object
		 *
		 * @param rule the rule element
		 */
		@Override
		public void setCompiledObject(Object rule) {
			// Only the rule element is replaced. The name and title read at construction are not
			// refreshed.
			this.rule = (Element) rule;
		}

		/**
		 * Returns the Element representing a row in the XArcRules.
		 *
		 * @return the rule element
		 */
		@Override
		public Element getCompiledObject() {
			return rule;
		}

		/**
		 * @return the ruleName
		 */
		public String getRuleName() {
			return ruleName;
		}

		/**
		 * @return the ruleTitle
		 */
		public String getRuleTitle() {
			return ruleTitle;
		}
	}

}
