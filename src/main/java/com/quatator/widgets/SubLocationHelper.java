package com.quatator.widgets;

import com.quatator.data.DataManager;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.shared.APException;
import com.quatator.webshared.HTMLDataContainer;

/**
 * <code>SubLocationHelper</code> is a sub class of <code>SpecialFieldHelper</code>.
 * 
 * <p/>
 * These fields are:<br/>
 * SP.Location.SubLocation.SubLocationDesc<br/>
 * SP.Location.SubLocation.ItemIdInfo.InsurerId
 * 
 */

public class SubLocationHelper extends SpecialFieldHelper {

	/**
	 * Paths in the data manager.
	 */
	private static String COMMLSUBLOCATION = "CommlSubLocation";
	/**
	 * Attribute paths relative to the CommlSubLocation aggregate, read with its current id array.
	 */
	private static String COMMLSUBLOCATIONREF = "CommlSubLocation.@SubLocationRef";
	private static String COMMLLOCATIONREF = "CommlSubLocation.@LocationRef";

	/**
	 * Location reference captured by prepareForUpdate before the update, then compared in
	 * updateForeignAggregate.
	 */
	private String oldLocationRef;

	/**
	 * Definition of special fields.
	 * 
	 * Provide the string constants.
	 */
	private static FieldInfoEntry[] specialFields = {		
		new FieldInfoEntry("SP.Location.SubLocation.SubLocationDesc", "SubLocationDesc"),
		new FieldInfoEntry("SP.Location.SubLocation.ItemIdInfo.InsurerId" , "ItemIdInfo.InsurerId")
	};
	
	/**
	 * Constructor for the type
	 * 
	 * @param dataMgr
	 * @param htmlContainer
	 * @throws APException
	 */
	public SubLocationHelper(DataManager dataMgr,
			HTMLDataContainer htmlContainer) throws APException {
		super(dataMgr, htmlContainer);
	}

	/**
	 * Defer to the SpecialFieldHelper constructor.
	 */
	public SubLocationHelper() {
	}


	/**
	 * Implement an accessor to help find the special fields.
	 */
	@Override
	protected FieldInfoEntry[] getSpecialFieldInfo() {
		return specialFields;
	}


	/**
	 * <code>createSubLocationXPath</code> produces the xpath to the
	 * <code>Location</code> with the given id and, if given, to its
	 * <code>SubLocation</code> with the given id.
	 * 
	 * @param locationRef
	 *            id of the location element
	 * @param subLocationRef
	 *            id of the sub location element, may be empty
	 * @return the xpath
	 */
	private static String createSubLocationXPath(String locationRef, String subLocationRef) {
		// For example, locationRef "L1" and subLocationRef "S2" give
		// Location[@id='L1'].SubLocation[@id='S2']. An empty subLocationRef gives
		// Location[@id='L1'].
		StringBuilder baseXPathToSubLocation = new StringBuilder();
		baseXPathToSubLocation.append("Location[@id='");
		baseXPathToSubLocation.append(locationRef);
		baseXPathToSubLocation.append("']");
		/**
		 * If the sub-location is passed, create the predicate. If the
		 * sub-location is excluded, the xpath addresses the location only.
		 */
		if (!BaseValidator.checkIsEmpty(subLocationRef)) {
			baseXPathToSubLocation.append(".SubLocation[@id='");
			baseXPathToSubLocation.append(subLocationRef);
			baseXPathToSubLocation.append("']");
		}
		return baseXPathToSubLocation.toString();
	}

	/**
	 * We need subLocationRef and the Location locationRef
	 */
	@Override
	protected String createForeignAggregateXPath() {
		// Missing references default to "", which leaves the sub-location predicate off the path.
		int[] idArray = indexMgr.getCurrentIdArray(	COMMLSUBLOCATION);
		String subLocationRef = apData.getFieldValue(COMMLSUBLOCATIONREF,	idArray, "");
		String locationRef = apData.getFieldValue(COMMLLOCATIONREF, idArray, "");
		return createSubLocationXPath(locationRef, subLocationRef);
	}

	@Override
	public void prepareForUpdate(int dataAccessType) {
		// only the update data access type is handled
		if (dataAccessType != 2) {
			return;
		}
		int[] idArray = indexMgr.getCurrentIdArray(	COMMLSUBLOCATION);
		//in case we change the Location.Ref we must make sure to delete the old SubLocation
		oldLocationRef = apData.getFieldValue(COMMLLOCATIONREF, idArray, null);
	}

	/**
	 * Called from update, check to see if we have changed the user defined locationRef
	 * for the SubLocation. If so, we need to delete it from where it was
	 */
	@Override
	public void updateForeignAggregate() {
	
		int[] idArray = indexMgr.getCurrentIdArray(COMMLSUBLOCATION);
		String searchSubLocationRef = apData.getFieldValue(COMMLSUBLOCATIONREF, idArray, "");
		String searchLocationRef = apData.getFieldValue(COMMLLOCATIONREF, idArray, "");
		//check to see if we have changed
		if (oldLocationRef!=null && !oldLocationRef.equals(searchLocationRef) ){
			//delete
			String deleteXPath = createSubLocationXPath(oldLocationRef, searchSubLocationRef);
			// The SubLocation under the old Location is removed before super writes it under the
			// new one. The count check avoids deleting a path that matches nothing.
			if (apData.getCount(deleteXPath) > 0){
				apData.deleteElement(deleteXPath);
			}
		}
		super.updateForeignAggregate();
	}
	
	/**
	 * Recovers the <code>SubLocation</code> aggregate by reading it in the
	 * alternate view and appending a copy to its ancestor <code>Location</code>.
	 */
	@Override
	public void recoverForeignAggregate(ElementPathExpression recoverAggregateXPath) {

		// Both references are read from the aggregate being recovered, not from the current id
		// array.
		String searchSubLocationRef = apData.getFieldValue(recoverAggregateXPath
				.getExpressionWithAllPredicates() + ".@SubLocationRef", null);
		String searchLocationRef = apData.getFieldValue(recoverAggregateXPath
				.getExpressionWithAllPredicates() + ".@LocationRef", null);

		/**
		 * Create the xpath of the aggregate to recover given the location and
		 * sub location references.
		 */
		String recoverSubLocationXPath = createSubLocationXPath(searchLocationRef, searchSubLocationRef);
		/**
		 * Temporarily switch the view type. The aggregate is acquired and
		 * cloned before the view is restored.
		 */
		int save = apData.changeViewType(APDataCollection.VIEW_ORIGINAL);
		// The clone is taken while the alternate view is active. The view is restored before
		// appending so the copy lands in the original view, and the finally restores it again on
		// any exit.
		try {
			Aggregate recoverySubLocation = new Aggregate();
			
			if (recoverySubLocation.acquireFrom(apData, recoverSubLocationXPath, null)) {
				recoverySubLocation = (Aggregate) recoverySubLocation.clone();
				apData.changeViewType(save);
				// The path names only the Location, so the copy is appended as a new child of it.
				recoverySubLocation.appendTo(apData, createSubLocationXPath(searchLocationRef, null), null);
			}
		} finally {
			apData.changeViewType(save);
		}
	}
}
