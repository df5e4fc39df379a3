package com.quatator.trandef.validation;

import com.quatator.connector.MessageMap;
import com.quatator.data.DataEntityIdentity;
import com.quatator.data.IndexManager;
import com.quatator.data.containers.DataContainer;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Index;
import com.quatator.html.elements.BaseElement;
import com.quatator.pagebuilder.Page;
import com.quatator.shared.APException;
import com.quatator.trandef.ITransactionEntity;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.model.IWorkItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps and decorates the results of a {@link TransactionValidationReport} to a {@link Page}.
 */
public final class TransactionValidationReportPageMapper {

	/**
	 * 
	 * Class FieldSorter responsible for sorting {@link ValidationResult} by
	 * their relative position on the page from which they were created.
	 * 
	 */
	private static final class FieldSorter implements Serializable, Comparator<ValidationResult> {

		/**
		 * UID
		 */
		private static final long serialVersionUID = 3071867789179132363L;
		
		/**
		 * Captures the relative position of a field on a page.
		 */
		private final Map<CompoundKey, Integer> fieldOrder = new HashMap<CompoundKey, Integer>();

		/**
		 * Constructor that pre-computes the position of the page, its fieldsets and their fields
		 * in the order they appear in the page structure.
		 * 
		 * @param page the {@link Page} to sort
		 */
		private FieldSorter(Page page) {
			// Positions start at 1 with the page itself, so every fieldset and field gets a larger
			// number than the page. Example: page 1, first fieldset 2, its two fields 3 and 4,
			// next fieldset 5.
			int order = 1;
			this.fieldOrder.put(page.getKey(), Integer.valueOf(order));
			order++;
			
			for ( ITransactionEntity fieldset : page.getChildren() ) {
				CompoundKey fieldsetKey = fieldset.getKey();
				// A fieldset without a key takes no position, but its fields are still numbered in
				// sequence.
				if ( fieldsetKey != null ) {
					this.fieldOrder.put(fieldset.getKey(), Integer.valueOf(order));
					order++;
				}
				
				for ( ITransactionEntity field : fieldset.getChildren() ) {
					this.fieldOrder.put(field.getKey(), Integer.valueOf(order));
					order++;
				}
			}
		}

		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(ValidationResult o1, ValidationResult o2) {
			CompoundKey o1Key = o1.getEntityId().getEntityKey();
			CompoundKey o2Key = o2.getEntityId().getEntityKey();
			
			// Keys that are not on this page have no entry and come back as null.
			Integer o1Order = this.fieldOrder.get(o1Key);
			Integer o2Order = this.fieldOrder.get(o2Key);
			
			if ( o1Order != null && o2Order != null ) {
				// Both positions are at least 1, so this subtraction cannot overflow.
				return o1Order.intValue() - o2Order.intValue();
			} else if ( o1Order != null ) {
				return o1Order.intValue();
			} else if ( o2Order != null ) {
				return -o2Order.intValue();
			} else {
				return 0;
			}
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuilder out = new StringBuilder();
			out.append("FieldSorter [fieldOrder=");
			out.append(this.fieldOrder);
			out.append("]");
			return out.toString();
		}
		
		

	}	
	
	/**
	 * Avoid construction. 
	 */
	private TransactionValidationReportPageMapper() {}
	
	/**
	 * Given a {@link TransactionValidationReport} (@see {@link TransactionValidationReport}), find any
	 * {@link ValidationResult} items that apply to this page and maps them to the page.  This will enable
	 * them to be displayed to the user. Nothing is mapped if the message map already holds error messages.
	 * 
	 * @param page instance of the {@link Page} that might be related to a {@link ValidationResult} 
	 * @param tvm the {@link TransactionValidationManager} that contains the {@link TransactionValidationReport} 
	 * @param workItem instance of the workItem
	 * @param messageMap the message map to write into 
	 * @throws APException thrown upon errors
	 */
	public static void mapTVRToPage(Page page, TransactionValidationManager tvm, IWorkItem workItem, MessageMap messageMap) throws APException {
		
		// If the map already holds an error, this returns before any work. No report messages are
		// added, and no field is flagged as failed.
		if ( messageMap.messagesAvailable("error") ) {
			return;
		}
		
		// load the tvr
		TransactionValidationDatabaseManager tvdm = new TransactionValidationDatabaseManager();
		TransactionValidationReport tvr = tvdm.loadTVR(workItem.getWorkItemId(), page.getOwningTransaction(), tvm, page.getId());	// NOSONAR
		
		APDataCollection apData = tvm.getDataManager().getAPDataCollection();
		IndexManager indexManager = tvm.getDataManager().getIndexManager();
		// Converting Index.NULL against the page's data source gives the index form that a
		// result's data container must equal for the result to belong to this page instance.
		Index searchIndex = indexManager.convertToIndexForm(Index.NULL, apData, page.getDataSource());
		
		/*
		 * only keep the results whose data container index matches the index form of the
		 * page's data source; matching field results are flagged on the page
		 */
		List<ValidationResult> relevantVRs = new ArrayList<ValidationResult>();
		for ( ValidationResults vrs : tvr.getResults() ) {
			for ( ValidationResult vr : vrs.getResults() ) {
				DataEntityIdentity dei = vr.getEntityId();
				
				DataContainer dataContainer = vr.getDataContainerWithIssue();
				Index dataIndex = dataContainer.getIndex();
				if ( dataIndex.equals(searchIndex) ) {
					CompoundKey fieldKey = dei.getEntityKey();

					// Only results keyed down to a field can flag a page element. Page and page
					// element results are still kept for messages.
					if ( vr.appliesToFieldElement() ) {
						BaseElement baseElement = page.getBaseElement(fieldKey.getFieldElementId());
						if ( baseElement != null ) {
							baseElement.setFailedFieldValidation();
						}
					}
					relevantVRs.add(vr);
				}
			}
		}
		
		// sort the results putting them in the order of the page
		if ( ! relevantVRs.isEmpty() ) {
			// The sorter is built only when there is something to sort, because building it walks
			// every fieldset and field on the page.
			FieldSorter sorter = new FieldSorter(page);
			Collections.sort(relevantVRs, sorter);
		}

		// write out to the message map
		for ( ValidationResult vr : relevantVRs ) {
			
			String validationText = vr.getValidationMessageText();
			// skip field messages whose field is not on this page or is excluded
			if ( vr.appliesToFieldElement() ) {
				CompoundKey entityKey = vr.getEntityId().getEntityKey();
				
				String acordPath = page.getACORDPathForUniqueId(entityKey.getFieldElementId());
				
				// When the page has no ACORD path for the unique id, the field element id itself
				// is tried as the field name.
				if ( StringUtilities.isEmpty(acordPath) ) {
					acordPath = entityKey.getFieldElementId();
				}
				BaseElement associatedField = page.getFieldByName(acordPath);
				// A field result may already have been flagged above and still be skipped here.
				// Only its message is dropped. Page and page element results always reach the map.
				if ( associatedField == null || associatedField.isExcluded() ) {
					continue;
				}
			}
			
			// Every message is written at "error" level and keyed by the entity key string. A
			// later call with this same map therefore returns at the first check.
			messageMap.addFieldRelatedMessage("error", vr.getEntityId().getEntityKey().asString(), validationText, vr.getRuleId(), ValidationResult.translateValidationCategory(vr.getValidationCategory()));
		}
	}
}
