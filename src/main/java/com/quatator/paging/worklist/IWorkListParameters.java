/*
 * Worklist request parameters: the security profile supplies user-group ids for filtering, the
 * worklist type selects the view, and the reference account id narrows account work items.
 */
package com.quatator.paging.worklist;

import com.quatator.id.Id;
import com.quatator.paging.IParameters;
import com.quatator.security.profile.ISecurityProfile;

/**
 * @see IParameters
 */
public interface IWorkListParameters extends IParameters {
	void setSecurityProfile(ISecurityProfile securityProfile);

	ISecurityProfile getSecurityProfile();

	void setWorkListType(String workListType);

	String getWorkListType();

	Id getReferenceAccountId();

	void setReferenceAccountId(Id referenceAccountId);
}
