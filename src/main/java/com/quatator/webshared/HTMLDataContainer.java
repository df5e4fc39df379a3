package com.quatator.webshared;

import com.quatator.data.containers.DataContainer;
import com.quatator.domXML.changemanagement.ids.IIdAttributePreserver;
import com.quatator.domXML.view.AggregateExistsBooleanView;
import com.quatator.domXML.view.IView;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.html.elements.BaseElement;
import com.quatator.html.elements.HiddenElement;
import com.quatator.pagebuilder.Page;
import com.quatator.utils.AppProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps raw HTML data. This class is responsible for maintaining the raw data
 * coming from HTML in the form of HTTP request.
 * 
 */
public class HTMLDataContainer extends DataContainer {

	/**
	 * The value arrays are shared with the source map, because copying a map copies references.
	 * trimAllValues therefore writes trimmed strings into the caller's arrays.
	 */
	private Map<String, String[]> htmlFields;
	/**
	 * Maps an acord path to the field element the data for that path was
	 * associated with.
	 */
	private final Map<String, BaseElement> associatedFieldElements;
	private IIdAttributePreserver idPreserver;
	
	/**
	 * Constructor
	 */
	public HTMLDataContainer() {
		associatedFieldElements = new HashMap<>();
		htmlFields = new HashMap<>(20);
        trimAllValues();
	}

	/**
	 * Constructor, accept the source Map of HTML data
	 * @param iMap the source Map
	 */
	public HTMLDataContainer(Map<String, String[]> iMap) {
		associatedFieldElements = new HashMap<>();
		htmlFields = new HashMap<>(iMap);
        trimAllValues();
	}
	
	/**
	 * Accept a map of the data and
	 * use the page to perform lookups to determine if the data provided can be reassociated
	 * to the acord path.
	 * 
	 * @param iMap of the data provided in the request
	 * @param page of from which the data was provided
	 */
	public HTMLDataContainer(Map<String, String[]> iMap, Page page) {
		// The page must be set before the loop, because the loop looks fields up through it.
		super();
		this.setPage(page);
		associatedFieldElements = new HashMap<>();
		htmlFields = new HashMap<>();
		for (Map.Entry<String, String[]> entry : iMap.entrySet()) {
			String key = entry.getKey();
			BaseElement correctField = null;

			// Without a page, every entry is kept under its submitted name and nothing is
			// associated.
			if (pageRef != null) {
				correctField = pageRef.getBaseElement(key);
			}

			if (correctField != null) {
				// A matched field is re-keyed by its acord path, so later lookups must use the
				// path, not the submitted name. If two names resolve to the same path, the one
				// iterated last wins.
				String acordPath = correctField.getId();
				associatedFieldElements.put(acordPath, correctField);
				// A "_CONTROL_.RV." companion entry, when present, supplies the stored value in
				// place of the field's own submitted value.
				String rawVal[] = iMap.get("_CONTROL_.RV." + key);
				if (rawVal != null) {
					// store bypassed field values not field name,
                    htmlFields.put(acordPath, rawVal);
                }
                else {
                	htmlFields.put(acordPath, entry.getValue());
                }
			} else {
				// Unmatched keys, including the "_CONTROL_.RV." entries themselves, are kept as
				// submitted.
				htmlFields.put(key, entry.getValue());
			}
		}
        trimAllValues();
	}
	
	/**
	 * For a given acord path return the associated base element if any
	 * has already been correlated. This is typically the case when using
	 * the Page to process the request data.
	 * 
	 * @param acordPath to get the field for
	 * 
	 * @return BaseElement field
	 */
	public BaseElement getAssociatedField(String acordPath) {
		return associatedFieldElements.get(acordPath);
	}
	
	/**
	 * @return a copy of the fields
	 */
	public Map<String, String[]> getCopyOfFields() {
		return new HashMap<>(htmlFields);
	}

	/**
	 * given a field name retrieve all associated values 
	 * as an object
	 * 
	 * @param acordPath is the name 
	 */	
	public Object getValues(String acordPath) {
		// Reading values has a side effect: it sets the preserver's context from the associated
		// field. Every getter that goes through this method triggers it.
		if (idPreserver != null && idPreserver.requiresContext()) {
			BaseElement field = getAssociatedField(acordPath);
			if (field != null) {
				idPreserver.setContext(field.createIdAttributePreserverContext());
			}
		}
		return htmlFields.get(acordPath);
	}

	/**
	 * Returns an iterator over the field entries, keyed by field name with the
	 * submitted values.
	 */
	public Iterator<Map.Entry<String, String[]>> getValuesIterator() {
		return htmlFields.entrySet().iterator();
	}

	/**
	 * Sets a single value for the given field name.
	 * 
	 * @param name the field name
     * @param value the value to associate
	 */
	public void setValue(String name, String value) {
		setValue(name, value, null);
	}

	/**
	 * Provides an easy to use method to set a value in this data object with
	 * or without an associated base element.
	 * 
	 * @param name the unique field id of the field to set the value for
	 * @param value the value to associate
	 * @param baseElement the associated base element or null
	 */
	public void setValue(String name, String value, BaseElement baseElement) {
		// The value is keyed by name while the element is keyed by its id. getAssociatedField
		// finds the element under a name only when the two are equal.
		String values[] = new String[] { value };
		htmlFields.put(name, values);
		if (baseElement != null) {
			String acordPath = baseElement.getId();
			associatedFieldElements.put(acordPath, baseElement);
		}
	}

	/**
	 * given a field name retrieve the first value 
	 * as a String, Note that a single form field could have multiple
	 * values associated with it.
	 * 
	 * @param key is the name 
	 * 
	 * @return String, the first value in the list or the empty string if the key is not found
	 */
	public String getStringValue(String key) {
		return getStringValue(key, "");
	}
	
	/**
	 * given a field name retrieve the first value 
	 * as a String, Note that a single form field could have multiple
	 * values associated with it.
	 * 
	 * @param key is the name 
	 * @param defaultValueIfNotFound if the key is not found return this value
	 * 
	 * @return String, the first value in the list or the default value if the key is not found
	 */
	public String getStringValue(String key, String defaultValueIfNotFound) {
		
		if (htmlFields.containsKey(key)) {
            String fields[] = (String[]) getValues(key);
            // Assumes a non-empty array is stored. An empty array throws
            // ArrayIndexOutOfBoundsException, and a null one throws NullPointerException.
            return fields[0];
        } else {
			return defaultValueIfNotFound;
		}
	}	

	/**
	 * test whether the key provided exists.
	 * 
	 * @param key is the name 
	 * 
	 * @return true if the key is found false if not found.
	 */
	public boolean contains(String key) {
		return htmlFields.containsKey(key);
	}	
		
	/**
	 * given a key retrieve an int from the first value
	 * 
	 * @param key is the name 
	 * 
	 * @return value as an int or 0
	 */
	public int getIntValue(String key) {

		// we ignore the 2nd element in the array for int values.
		int val = 0;
		if (htmlFields.containsKey(key)) {
			String field = getStringValue(key);
			try {
				// Unparsable text, including the "" of an empty field, yields 0, the same result
				// as a missing key.
				val = Integer.parseInt(field);
			} catch (NumberFormatException nfe) {
				val = 0;
			}
		}
		return val;
	}

	/**
	 * given a field name retrieve the array of values
	 * associated with that field name
	 * 
	 * @param key is the name 
	 * 
	 * @return array of strings or null if the key has
	 *         no associated values
	 */
	public String[] getStringArray(String key) {

		if (htmlFields.containsKey(key)) {
            return (String[]) getValues(key);
        } else {
			return null;
		}
	}
	
	/**
	 * Determine if all the contained data is considered 'empty'.
	 *
	 * This is used to see if the request is "contentless".
	 * 
	 * Ignore hidden fields as these may have values due to transaction definition logic
     * and aggregate exists data would be used to create empty elements.
     * 
	 * @return true if this container is considered empty
	 */
	public boolean isEmpty() {
		// Only entries whose key has a non-hidden associated element can make the container
		// non-empty. Keys that were never associated are ignored.
		boolean fieldsAreEmpty = true;
		for (Map.Entry<String, String[]> entry : htmlFields.entrySet()) {
			BaseElement fieldElement = getAssociatedField(entry.getKey());
			if (null != fieldElement && !(fieldElement instanceof HiddenElement)) {
				IView view = fieldElement.getView();

				if (null != view && view instanceof AggregateExistsBooleanView) {
					boolean aggregateExistDefault = ((AggregateExistsBooleanView) view).isTrueValue(fieldElement
							.getValue());
					// An aggregate-exists field whose element value is not its true value cannot
					// make the container non-empty.
					if (!aggregateExistDefault) {
						continue; 
					}
				}

				String values[] = entry.getValue();
				if (values.length == 0) {
					continue;
				}

				// Only the first value of each field is checked.
				if (!BaseValidator.checkIsEmpty(values[0])) {
					fieldsAreEmpty = false;
				}
			}
		}
		return fieldsAreEmpty;
	}

    /**
     * If any of the field values get trimmed,<br>
     * replace the string with a new string containing the trimmed text
     */
    private void trimAllValues() {
        Iterator<String[]> contentIterator = htmlFields.values().iterator();
        while (contentIterator.hasNext()) {
            String[] values = contentIterator.next();
            for (int valueIx = 0; valueIx < values.length; valueIx++) {
                String originalValue = values[valueIx];
                if (originalValue != null) {
                    String trimmedValue = originalValue.trim();
                    // Only whitespace-padded values are replaced. Null entries are left as they
                    // are.
                    if (trimmedValue.length() < originalValue.length()) {
                        values[valueIx] = trimmedValue;
                    }
                }
            }
        }
    }

    /**
     * Print out this object
     */
    @Override
	public String toString() {
        StringBuilder stateAsString = new StringBuilder();
        int count = 0;
        for (Map.Entry<String, String[]> entry : htmlFields.entrySet()) {
            if (count > 0) {
                stateAsString.append(", ");
                stateAsString.append(AppProperties.LINE_BREAK);
            }
            stateAsString.append(entry.getKey());
            stateAsString.append("="); //$NON-NLS-1$
            stateAsString.append(getStringValue(entry.getKey(), null));
            count++;
        }
        return stateAsString.toString();
    }
    
    /**
	 * @return the idPreserver
	 */
	public IIdAttributePreserver getIdPreserver() {
		return idPreserver;
	}

	/**
	 * @param idPreserver the idPreserver to set
	 */
	public void setIdPreserver(IIdAttributePreserver idPreserver) {
		this.idPreserver = idPreserver;
	}

	/**
	 * Remove the value associated with the key.
	 *
	 * @param key the key of the value to be removed.
	 */
	public void remove(String key){
		// The association is keyed by acord path and the value by field name, so a single key
		// removes both only when the two coincide.
		this.associatedFieldElements.remove(key);
		this.htmlFields.remove(key);
	}
}
