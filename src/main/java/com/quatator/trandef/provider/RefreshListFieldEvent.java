/*
 * Models a request to refresh a list field, made of a target CompoundKey and a SelectionHint.
 * parse builds one event per refreshListFieldEvent entry under a given hot field in a data
 * collection. appliesTo tests the event against a list field's key. A transaction id containing
 * "*" matches whatever transaction owns the field.
 */
package com.quatator.trandef.provider;

import com.quatator.domXML.APDataCollection;
import com.quatator.html.elements.BaseListElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RefreshListFieldEvent implements Serializable {
	
	public static enum SelectionHint { 
		
		PRESERVE_CURRENT_USER_VALUE,
		USE_CURRENT_DERIVED_VALUE, 
		USE_DEFAULT_VALUE,
		NO_REFRESH;
		
		public final static SelectionHint DEFAULT = PRESERVE_CURRENT_USER_VALUE;
	}
	
    private static final long serialVersionUID = -7268454832557771483L;
	
	private final CompoundKey key;
	private SelectionHint selectionHint;

	public RefreshListFieldEvent(CompoundKey key, String selectionHintName) {
		// A null name falls back to DEFAULT. A non-null name must match a constant exactly, or
		// valueOf throws IllegalArgumentException.
		this(key, (selectionHintName != null) ? SelectionHint.valueOf(selectionHintName) : SelectionHint.DEFAULT);
	}

	public RefreshListFieldEvent(CompoundKey key, SelectionHint selectionHint) {
		this.key = key;
		// A null hint also becomes PRESERVE_CURRENT_USER_VALUE, so getSelectionHint never returns
		// null.
		this.selectionHint = (selectionHint != null) ? selectionHint : SelectionHint.DEFAULT;
	}
	
	public SelectionHint getSelectionHint() {
		return selectionHint;
	}
	
	public CompoundKey getKey() {
		return key;
	}
	
	public boolean appliesTo(final BaseListElement field) {
		
		CompoundKey compare = key;
		
		// A wildcard transaction id matches the transaction owning the field
		if(key.getTransactionId().contains("*")) {
			
			// setPart is applied to a new CompoundKey built from key, not to key itself. Part 0 is
			// then replaced by the id of the transaction owning the field.
			compare = new CompoundKey(key);
			compare.setPart(field.getParentPageElement().getOwningPage().getOwningTransaction().getId(), 0);
		}
		
		return compare.equals(field.getFieldElementKey());
	}
	
	public static List<RefreshListFieldEvent> parse(final APDataCollection hotFieldDataCollection, final String delimiter, final int parentHotFieldIndex) {
		
		List<RefreshListFieldEvent> refreshListFieldEvents = new ArrayList<RefreshListFieldEvent>();
		
		final int refreshListFieldEventCount = hotFieldDataCollection.getCount("hotField.refreshListFieldEvent", parentHotFieldIndex);
		// With no entries this returns null, not an empty list, so callers must check for null.
		if(refreshListFieldEventCount == 0) {
			return null;
		}
		
		for(int refreshListFieldEventIndex = 0; refreshListFieldEventIndex < refreshListFieldEventCount; ++refreshListFieldEventIndex) {
			
			// key
			String refreshListFieldEventKey = hotFieldDataCollection.getFieldValue("hotField.refreshListFieldEvent.@key", parentHotFieldIndex, refreshListFieldEventIndex, null);
	        
			// selectionHint
			String selectionHintName = hotFieldDataCollection.getFieldValue("hotField.refreshListFieldEvent.@selectionHint", parentHotFieldIndex, refreshListFieldEventIndex, null);
			
			// The key attribute is split using the caller's delimiter.
			CompoundKey compoundKey = new CompoundKey(refreshListFieldEventKey, delimiter, true);
			
			RefreshListFieldEvent refreshListFieldEvent = new RefreshListFieldEvent(compoundKey, selectionHintName);
			
			refreshListFieldEvents.add(refreshListFieldEvent);
		}
		
		return refreshListFieldEvents;
	}
	
}
