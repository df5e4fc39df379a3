/*
 * Evaluates preconditions for the ACCOUNT line of business and computes three field names itself:
 * isCommitted, accountHolderExcluded and driverInfoIncluded. Any other name goes to the base
 * PreConditions. It relies on the inherited controlData, data and indexManager.
 */
package com.quatator.account.precondition;

import com.quatator.account.model.IAccount;
import com.quatator.domXML.APDataCollection;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.SynchronizationInfo;
import com.quatator.preconditions.SynchronizationMode;
import com.quatator.trandef.LOBSupported;
import com.quatator.trandef.behavior.WhereClause;
import com.quatator.version.Version;
import com.quatator.workitem.model.IWorkItem;

@LOBSupported(lob="ACCOUNT", version=@Version({5,0,0,0}))

@SynchronizationInfo(mode=SynchronizationMode.USE_DEFAULT)

public class AccountPreConditions extends PreConditions{
	

	private static final String MISC_PARTY = "MiscParty";

	public AccountPreConditions(String preconditionCollectionName) {
		super(preconditionCollectionName);
	}

	public AccountPreConditions(APDataCollection preConditionDataCollection) {
		super(preConditionDataCollection);
	}
	
	@Override
	public Object getFieldValue(String preConditionFieldName, String defaultValueIfNotPresent, WhereClause whereClause) {
		
		if("isCommitted".equals(preConditionFieldName)){
			final IWorkItem workItem = this.controlData.getWorkItem();
			// A missing work item counts as not committed.
			if( null != workItem && workItem.getCommitFlag() ){
				return Boolean.TRUE;	
			}
			return Boolean.FALSE;
		}else if("accountHolderExcluded".equals(preConditionFieldName)){
			return getAccountHolderExcluded();
		}else if("driverInfoIncluded".equals(preConditionFieldName)){
			return getDriverIncluded();
		}
		
		return super.getFieldValue(preConditionFieldName, defaultValueIfNotPresent, whereClause);
	}

	
	// When the index manager gives a current MiscParty id array, the first party holding an
	// AccountHolder role decides the result. For example, holder at 1 and current at 0 gives TRUE,
	// and current at 1 gives FALSE. Without an index manager, any AccountHolder party gives TRUE.
	private Object getAccountHolderExcluded() {
		int misParties = data.getCount(MISC_PARTY);
		if (null != indexManager) {
			int[] idArray = indexManager.getCurrentIdArray(MISC_PARTY);
			if (null != idArray) {
				//checking if there are any MiscParty instances
				for (int miscPartyIx = 0; miscPartyIx < misParties; miscPartyIx++) {
					//loop through all the MiscParty[*].MiscPartyRoleCd to check for AccountHolder
					String path = "MiscParty.MiscPartyInfo";
					int roles = data.getCount(path, miscPartyIx);
					for (int roleIx = 0; roleIx < roles; roleIx++) {
						String role = data.getFieldValue(path + ".MiscPartyRoleCd", miscPartyIx, roleIx, "");
						// The role comparison ignores case here, while the predicate path below
						// matches it exactly.
						if ("AccountHolder".equalsIgnoreCase(role)) {
							//check if this iteration is the same as the current instance
							if (miscPartyIx != idArray[0]) {
								return Boolean.TRUE;
							} else {
								return Boolean.FALSE;
							}
						}
					}
				}
			}
		} else {
			//checking if there are any MiscParty instances
			for (int miscPartyIx = 0; miscPartyIx < misParties; miscPartyIx++) {
				// Checks each MiscParty instance for an AccountHolder role by predicate.
				String path = "MiscParty.MiscPartyInfo[MiscPartyRoleCd='AccountHolder']";
				if (data.exists(path, miscPartyIx)) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}

	// Returns TRUE only for the current MiscParty when its name type code is the personal code and
	// it carries a Driver role. Without an index manager it always returns FALSE.
	private Object getDriverIncluded() {
		if (null != indexManager) {
			int[] indices = indexManager.getCurrentIdArray(MISC_PARTY);
			String conType = data.getFieldValue("MiscParty.GeneralPartyInfo.NameInfo.NameTypeCd", indices, "");
			String driverInfo = data.getFieldValue("MiscParty.MiscPartyInfo[MiscPartyRoleCd='Driver'].MiscPartyRoleCd", indices, "");
			if (IAccount.AccountType.isPersonal(conType) && "Driver".equals(driverInfo)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
