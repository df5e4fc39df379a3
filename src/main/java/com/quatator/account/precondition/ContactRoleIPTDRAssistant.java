package com.quatator.account.precondition;

import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.BaseListElement;
import com.quatator.trandef.intrapage.BaseIPDTRAssistant;
import com.quatator.trandef.intrapage.IntraPageDTRBehaviorManager;

/**
 * This class contains the logic to refresh the Contact Role list after changing the ContactType
 *
 */
public class ContactRoleIPTDRAssistant extends BaseIPDTRAssistant {

	@Override
	public boolean shouldRefreshListContents(BaseListElement baseListElement, BaseElement origin, IntraPageDTRBehaviorManager intraPageDTRBehaviorManager) {
	
		// Only a change to AccountContactType refreshes the ContactRole list. Every other origin
		// and list pair keeps its contents.
		if(  origin.getUniqueId().equals("AccountContactType") && baseListElement.getUniqueId().equals("ContactRole")){
			return true;
		}
		
		return false;
	}

	

	
	
}
