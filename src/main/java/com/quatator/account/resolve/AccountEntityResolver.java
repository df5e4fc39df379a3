package com.quatator.account.resolve;

import com.quatator.account.IAccountConstants;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.entity.AddressBlock;
import com.quatator.domXML.entity.ContactName;
import com.quatator.domXML.entity.ExternalSystemId;
import com.quatator.domXML.entity.Location;
import com.quatator.domXML.entity.WorkCompIndividual;
import com.quatator.domXML.entity.XMLAggregate;
import com.quatator.domXML.entity.XMLEntity;
import com.quatator.logging.LoggingManager;
import com.quatator.utils.text.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Class implementation to determine and resolve duplicate entities on an
 * account and work item. See the method {@link #resolveAndUpdate() } for
 * specifics</p>
 */
public class AccountEntityResolver {
	
	/**
	 * The logger for this class
	 */
	private static final Logger LOGGER = LoggingManager.getLogger(AccountEntityResolver.class.getPackage().getName());
	
	
	/**
	 * Holds the account data we are syncing from
	 */
	private final APDataCollection accountData;
	
	/**
	 * Holds the work item data we are syncing to
	 */
	private final APDataCollection workItemData;
	
	/**
	 * Holds account aggregate external id fragments structured into a list and
	 * organized within their respective map using the entity path as the key.
	 */
	private final Map<ElementPathExpression, List<XMLAggregate>> accountAggregates = new HashMap<ElementPathExpression, List<XMLAggregate>>();
	
	/**
	 * Holds work item aggregate external id fragments structured into a list
	 * and organized within their respective map using the entity path as the
	 * key.
	 */
	private final Map<ElementPathExpression, List<XMLAggregate>> workItemAggregates = new HashMap<ElementPathExpression, List<XMLAggregate>>();
	
	
	/**
	 * Constructor
	 * 
	 * @param accountData
	 * @param accountEntityPaths
	 * @param workItemData
	 * @param workItemEntityPaths
	 */
	public AccountEntityResolver(final APDataCollection accountData, final List<ElementPathExpression> accountEntityPaths, final APDataCollection workItemData, final List<ElementPathExpression> workItemEntityPaths){
		// Both maps are filled here, so resolveAndUpdate works from the paths and instance indexes
		// that exist at construction time.
		this.accountData = accountData;
		this.workItemData = workItemData;
		initializeAggregateMap(accountAggregates, this.accountData, accountEntityPaths);
		initializeAggregateMap(workItemAggregates, this.workItemData, workItemEntityPaths);
	}
	
	
	/**
	 * Method to convert all entity paths into their respective list of 
	 * {@link XMLAggregate}s. The contained aggregates and the overall
	 * organization of aggregate creation depends on the entity path. If the
	 * path's target is an address block the contained aggregate will be
	 * composed of the containing entity type coupled with the target
	 * {@link AddressBlock}; otherwise the contained aggregate will be composed
	 * using the path target entity in conjunction with the
	 * {@link ContactName}.
	 * 
	 * @param aggregateMap
	 * @param dataSource
	 * @param entityPaths
	 */
	private void initializeAggregateMap(Map<ElementPathExpression, List<XMLAggregate>> aggregateMap, APDataCollection dataSource, List<ElementPathExpression> entityPaths){
				
		for(ElementPathExpression entityPath : entityPaths){
			
			String entityPathValue = entityPath.getExpressionWithAllPredicates();
			// A path that is not valid for this collection's schema gets no map entry and takes no
			// part in resolution.
			if(!APDOMFactory.isValidElementPath(dataSource.getName(), entityPathValue)){
				continue;
			}
			
			boolean isAddressBasedEntity = entityPath.equals(IAccountConstants.LOCATION_XPATH);
			// Fixed before the .Addr check, so only LOCATION_XPATH itself builds Location
			// entities. Other address paths build AddressBlock entities.
			boolean isLocationBasedEntity = isAddressBasedEntity;
			ElementPathExpression addressEntityPath = entityPath;
			
			// an entity path ending in an address block resolves against its containing entity
			int addressElementPosition = entityPathValue.lastIndexOf(".Addr");
			// Example: "Insured.GeneralPartyInfo.Addr" yields "Insured.GeneralPartyInfo" for the
			// data values, while the identity stays on the full path.
			if(addressElementPosition > -1){
				isAddressBasedEntity = true;
				addressEntityPath = new ElementPathExpression(entityPathValue.substring(0, addressElementPosition));
			}
			
			List<XMLAggregate> aggregates = new ArrayList<XMLAggregate>();
			// The list is registered before it is filled, so a path with no instances still maps
			// to an empty list.
			aggregateMap.put(entityPath, aggregates);
			
			// One aggregate per instance index. The identity comes from the ExternalSystemId at
			// the entity path, and the data values come from the entity type chosen above.
			for(int[] index : dataSource.createIndexTraversalBasis(entityPath)){
				XMLEntity identity = new ExternalSystemId(entityPath, dataSource, index);
				XMLEntity dataValuesEntity;
				if(isAddressBasedEntity){
					if(isLocationBasedEntity){
						dataValuesEntity = new Location(addressEntityPath, dataSource, index);
					}else{						
						dataValuesEntity = new AddressBlock(addressEntityPath, dataSource, index);
					}
				}else{
					// TODO can/should we handle this generically somehow.
					if(entityPath.equals(IAccountConstants.WORK_COMP_INDIVIDUALS_XPATH)){
						dataValuesEntity = new WorkCompIndividual(entityPath, dataSource, index);
					}else{
						dataValuesEntity = new ContactName(entityPath, dataSource, index);						
					}
				}
				XMLAggregate aggregate = new XMLAggregate(identity, dataValuesEntity);
				aggregates.add(aggregate);
			}
		}
	}
	
	
	/**
	 * Method which will compare the {@link #workItemAggregates work item
	 * aggregates} against the {@link #accountAggregates account aggregates}
	 * across all entities defined within the {@link #accountAggregates} and
	 * {@link #workItemAggregates} maps to determine if any matching aggregates
	 * are present in the account and then will update the matched work item
	 * aggregate with the external id of the account. If a work item aggregate
	 * has no matched account aggregate then the work item aggregates external
	 * id will be removed.
	 * 
	 * @return The number of work item entities that have been updated or
	 * removed
	 */
	public int resolveAndUpdate(){
		
		int numberOfUpdates = 0;
		
		// Each work item aggregate is compared with account aggregates under every path, not only
		// its own. An entity can therefore take an id from a different path. The cost grows as
		// work item count times account count.
		for (Map.Entry<ElementPathExpression, List<XMLAggregate>> workItemEntry : workItemAggregates.entrySet()) {
			List<XMLAggregate> aggregates = workItemEntry.getValue();
			for(XMLAggregate workItemAggregate : aggregates){
				XMLAggregate accountAggregateWithMatchingDataValues = null;
				XMLAggregate accountAggregateWithMatchingIndentity = null;
				for (Map.Entry<ElementPathExpression, List<XMLAggregate>> accountEntry : accountAggregates.entrySet()) {
					List<XMLAggregate> accountAggregatesForType = accountEntry.getValue();					
					for(XMLAggregate accountAggregate : accountAggregatesForType){
						// For each criterion the first match is kept. Which candidate comes first
						// depends on HashMap iteration order, which is unspecified.
						if(accountAggregateWithMatchingDataValues == null && workItemAggregate.equalDataValues(accountAggregate)){
							accountAggregateWithMatchingDataValues = accountAggregate;
						}
						if(accountAggregateWithMatchingIndentity == null && workItemAggregate.equalIdentities(accountAggregate)){
							accountAggregateWithMatchingIndentity = accountAggregate;
						}
						// Stops early once both matches are found. Either match may remain null
						// and is passed to applyUpdate as null.
						if(accountAggregateWithMatchingDataValues != null && accountAggregateWithMatchingIndentity != null){
							break;
						}
					}
					if(accountAggregateWithMatchingDataValues != null && accountAggregateWithMatchingIndentity != null){
						break;
					}
				}
				numberOfUpdates += applyUpdate(workItemAggregate, accountAggregateWithMatchingDataValues, accountAggregateWithMatchingIndentity);
			}
		}
		
		return numberOfUpdates;
	}
	
	
	/**
	 * Method containing all decision making logic for performing the actual
	 * updates. This method takes a work item aggregate, along with any account
	 * aggregates that have been determined as potential matches to the work
	 * item aggregate based off of individual resolution criteria. If the account
	 * aggregate with the matching identity also has matching data values no
	 * update is made; otherwise, if an account aggregate with matching data
	 * values exists its identity is copied to the work item aggregate; otherwise
	 * the identity of the work item aggregate is removed.
	 * 
	 * @param workItemAggregate
	 * @param accountAggregateWithMatchingDataValues
	 * @param accountAggregateWithMatchingIndentity
	 * @return the number of updates applied to the work item aggregate
	 */
	private int applyUpdate(XMLAggregate workItemAggregate, XMLAggregate accountAggregateWithMatchingDataValues, XMLAggregate accountAggregateWithMatchingIndentity){

		XMLEntity workItemIdentity = workItemAggregate.getIdentity();
		
		// First case: the identity match also agrees on data values, so the work item is left as
		// it is and counts zero.
		if(workItemAggregate.equalDataValues(accountAggregateWithMatchingIndentity)){
			// Identity matches but no update for external account id is necessary
			if(LOGGER.isLoggable(Level.FINE)){
				LOGGER.fine("No update taken due to matching identities and data values. Work item aggregate: {" + workItemAggregate.toString() + "}, account aggregate: { " + accountAggregateWithMatchingIndentity.toString() + "}");
			}
			return 0;
		}

		// Second case: the external account id and the SystemId are each copied onto the work item
		// identity only if non-empty, giving a count of 0, 1 or 2.
		if(workItemAggregate.equalDataValues(accountAggregateWithMatchingDataValues)){
			accountAggregateWithMatchingDataValues.getIdentity();
			XMLEntity sourceIdentity = accountAggregateWithMatchingDataValues.getIdentity();
			
			String sourceIdentityXPath = sourceIdentity.getPath().getExpressionWithAllPredicates() + "." + IAccountConstants.EXTERNAL_ACCOUNT_ID_FIELD_ID;
			// The null default makes an absent field read as null, which isEmpty treats as nothing
			// to copy.
			String identityValue = accountData.getFieldValue(sourceIdentityXPath, sourceIdentity.getIndex(), null);
			
			int updateCnt = 0;
			if(!StringUtilities.isEmpty(identityValue)){
				String targetIdentityXPath = workItemIdentity.getPath().getExpressionWithAllPredicates() + "." + IAccountConstants.EXTERNAL_ACCOUNT_ID_FIELD_ID;
				workItemData.setFieldValue(targetIdentityXPath, workItemIdentity.getIndex(), identityValue);
				
				// @TODO remove the trace statements
				if(LOGGER.isLoggable(Level.FINE)){
					LOGGER.fine("Updating identity on work item aggregate: {" + workItemAggregate.toString() + "}, from account aggregate: { " + accountAggregateWithMatchingDataValues.toString() + "}");
				}
				updateCnt ++;
			}
			
			sourceIdentityXPath = sourceIdentity.getPath().getExpressionWithAllPredicates() + "." + "ItemIdInfo.SystemId";
			identityValue = accountData.getFieldValue(sourceIdentityXPath, sourceIdentity.getIndex(), null);
			if(!StringUtilities.isEmpty(identityValue)){
				String targetIdentityXPath = workItemIdentity.getPath().getExpressionWithAllPredicates() + "." + "ItemIdInfo.SystemId";
				workItemData.setFieldValue(targetIdentityXPath, workItemIdentity.getIndex(), identityValue);

				// @TODO remove the trace statements
				if(LOGGER.isLoggable(Level.FINE)){
					LOGGER.fine("Updating identity on work item aggregate: {" + workItemAggregate.toString() + "}, from account aggregate: { " + accountAggregateWithMatchingDataValues.toString() + "}");
				}
				updateCnt ++;
			}
			
			return updateCnt;
		}
		

		// Third case: with no data match, both ids are removed from a non-empty work item identity
		// so it no longer points at an account record. This counts as one update even when two
		// elements are removed. An empty identity is left alone and counts zero.
		if(!workItemIdentity.isEmpty()){
			// @TODO... get the xpath fields correct on the elementPathExpression to support deletion of certain fields.
			// ie... ItemIdInfo.InsurerId, ItemIdInfo.SystemID
			ElementPathExpression deletePath = new ElementPathExpression(workItemIdentity.getPath() + "." + IAccountConstants.EXTERNAL_ACCOUNT_ID_FIELD_ID);
			workItemData.deleteElementIfExists(deletePath, workItemIdentity.getIndex());

			deletePath = new ElementPathExpression(workItemIdentity.getPath() + "." + "ItemIdInfo.SystemId");
			workItemData.deleteElementIfExists(deletePath, workItemIdentity.getIndex());
			if(LOGGER.isLoggable(Level.FINE)){
				LOGGER.fine("Removing identity from work item aggregate: {" + workItemAggregate.toString() + "}");
			}
			
			// TODO this should be revisited...as a result - the system could be asked to make a callout for the account in-case the system 
			// ID exists in the account ID prior to the re-sync.
			return 1;
		}

		return 0;
	}
}
