package com.quatator.trandef.validation;

import com.quatator.data.containers.AggregateDataContainer;
import com.quatator.data.containers.DataContainer;
import com.quatator.fieldvalidation.ValidationError;
import com.quatator.html.elements.BaseElement;
import com.quatator.pagebuilder.Page;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.utils.ArrayHelper;
import com.quatator.webshared.IWebsharedConstants;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * 
 * The class encapsulates a set of validation results for a DataContainer instance.  Any details regarding validation errors/warnings etc
 * are stored in instances of this class. The major reasoning for this class's existence is to provide the ability to associate a full 
 * set of validation results with an aggregate scope DataContainer to enable error display on a roster page.
 *
 */
public final class ValidationResults  implements Comparable<ValidationResults> {
   
    /**
     * The validator that produced these results; it is handed to every result that addResult
     * creates.
     */
    private final IPageDataValidator origin;
    private DataContainer dataContainer; // Think about the synchronization story with this...do we want to make it final? Is it thread safe?
    /**
     * Starts as an empty array, so an instance whose errors were never set still reports an array
     * rather than null.
     */
    private ValidationError[] validationErrors = new ValidationError[0];
  
    /**
     * The results of the validation, keyed by the entity in error, in insertion order.
     */
    private final Map<CompoundKey, ValidationResult> validationResults = new LinkedHashMap<>();

    /**
     * The container may be null. In that case addResult(String, ...) throws until setDataContainer
     * supplies a non-null one.
     */
    public ValidationResults(IPageDataValidator origin, DataContainer dataContainer) {
        this.origin = origin;
        this.dataContainer = dataContainer;
    }

    /**
     * No container is set, so the field-name overload of addResult fails until setDataContainer is
     * called with a non-null container.
     */
    public ValidationResults(IPageDataValidator origin) {
        this(origin, null);
    }

    /**
     * @return true if there are any validation results on this class, false if there are none.
     */
    public boolean hasErrors() {
        // Only the keyed results count here. The validationErrors array is not consulted, so an
        // instance holding only field errors still passes validation.
        return !validationResults.isEmpty();
    }
    
    /**
     * @return true if there are no errors associated with these results, otherwise false.
     */
    public boolean passedValidation() {
        return !hasErrors();
    }

    /**
     * @return an array of <code>ValidationResult</code> instances.
     */
    public ValidationResult[] getResults() {
        // Results come back in insertion order because the map is a LinkedHashMap.
        return ArrayHelper.copyToArray(validationResults.values(),
                                       ValidationResult.class);
    }
    
    /**
     * @return the data container instance that was validated to generate this error set.
     */
    public DataContainer getDataContainer() {
        return dataContainer;
    }

    /**
     * A setter for the data container instance with which these results are associated.  This method has the ability to recurse on the
     * {@link ValidationResult} instances and inform them of the new/updated DataContainer with which they are associated.  Otherwise, if the propograation
     * feature is disabled, calling this method will have <b>NO effect on the data containers associated with this helper's Result instances</b>.
     * @param dataContainerInError - the new DataContainer instance; if null, the current instance is kept
     * @param propogateToResults - if true, this method will propogate the DataContainer instance to all result objects associated with it.  A value of
     * false will <b>disable</b> this behavior.
     */
    public void setDataContainer(DataContainer dataContainerInError, boolean propogateToResults) {
        // A null argument keeps the current container, so propagation below pushes the existing
        // container to the results.
        if (dataContainerInError != null) {
            this.dataContainer = dataContainerInError;
        }
        if (propogateToResults) {
            // Iterates an array built from the map values, in insertion order.
            ValidationResult[] results = getResults();
            for (int ix = 0; ix < results.length; ix++) {
                results[ix].setDataContainerWithIssue(dataContainer);
            }
        }
    }
    
    /**
     * @return a list of field validation errors that occurred.
     */
    public ValidationError[] getValidationErrors() {
        return ArrayHelper.clone(validationErrors);
    }

    /**
     * @param validationErrors - the validation error set
     */
    public void setValidationErrors(ValidationError[] validationErrors) {
        this.validationErrors = ArrayHelper.clone(validationErrors);
    }
    
    /**
     * @return the origin - the validator that produced these results
     */
    public IPageDataValidator getOrigin() {
        return origin;
    }
    
    /**
     * @return a human readable representation of this class
     */
    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder();
        stateAsString.append( "\t" );
        stateAsString.append( "ValidationResults { " );
        if (this.passedValidation()) {
            stateAsString.append( "passed verification - no issues " );
        }
        else {
            stateAsString.append( "failed verification with following issues..." );
            stateAsString.append( IWebsharedConstants.LINE_BREAK );
            
            // Origin
            if (this.origin != null) {
                stateAsString.append( "\t" );
                stateAsString.append( "origin = '" + this.origin.getClass().getName() + "'" );
                stateAsString.append( IWebsharedConstants.LINE_BREAK );
            }
            
            // DataContainer
            if (this.dataContainer != null) {
                stateAsString.append( "\t" );
                stateAsString.append( "dataContainer = '" + this.dataContainer.getClass().getName() + "' " );
                stateAsString.append( IWebsharedConstants.LINE_BREAK );
            }
            // instanceof is false for null, so no separate null check is needed here.
            if (this.dataContainer instanceof AggregateDataContainer) {
                AggregateDataContainer adc = (AggregateDataContainer)this.dataContainer;
                String rosterIndexPath = adc.getRosterPath();
                if (rosterIndexPath != null) {
                    stateAsString.append( "\t" );
                    stateAsString.append( "roster path: '" + rosterIndexPath + "'" );
                    stateAsString.append( IWebsharedConstants.LINE_BREAK );
                }
            }
            
            // Detailed errors
            stateAsString.append( "\t" );
            stateAsString.append( "Detailed results {" );
            stateAsString.append( IWebsharedConstants.LINE_BREAK );
            ValidationResult[] results = this.getResults();
            for (int ix = 0; ix < results.length; ix++) {
                ValidationResult result = results[ix];
                stateAsString.append( "\t" );
                stateAsString.append( "\t" );
                stateAsString.append( result.toString() );
                stateAsString.append( IWebsharedConstants.LINE_BREAK );
            }
            stateAsString.append( "\t" );
            stateAsString.append( "}" );
            stateAsString.append( IWebsharedConstants.LINE_BREAK );
        }
        stateAsString.append( IWebsharedConstants.LINE_BREAK );
        return stateAsString.toString();
    }
    
    // Comparison/Equality
    
    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(ValidationResults compareTo) {
        // Size is compared first, so 3 results against 5 gives -2. Only sets of equal size are
        // compared entry by entry.
        int diff = this.validationResults.size() - compareTo.validationResults.size();
        // Different keys order the two by the least key that only one of them holds.
        if (diff == 0 && !this.validationResults.keySet().equals( compareTo.validationResults.keySet() )) {
            TreeSet<CompoundKey> onlyMine = new TreeSet<>( this.validationResults.keySet() );
            onlyMine.removeAll( compareTo.validationResults.keySet() );
            TreeSet<CompoundKey> onlyTheirs = new TreeSet<>( compareTo.validationResults.keySet() );
            onlyTheirs.removeAll( this.validationResults.keySet() );
            diff = onlyMine.first().compareTo( onlyTheirs.first() );
        }
        Iterator<Map.Entry<CompoundKey, ValidationResult>> it = this.validationResults.entrySet().iterator();
        // Stops at the first entry that differs; the per-result comparison decides.
        while (it.hasNext() && diff == 0) {
            Map.Entry<CompoundKey, ValidationResult> entry = it.next();
            ValidationResult vr1 = entry.getValue();
            ValidationResult vr2 = compareTo.validationResults.get( entry.getKey() );
            diff = vr1.compareTo( vr2 );
        }
        return diff;
    }
    
    /**
     * Compares one ValidationResults instance against another.  The instances are considered equal when
     * {@link #compareTo(ValidationResults)} reports no difference.
     * 
     * @param obj - an instance of <code>ValidationResults</code>
     * @return true if the objects are equals, otherwise false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ValidationResults) {
            // Identity is checked first to skip the full entry-by-entry comparison.
            return (this == obj) || (this.compareTo( (ValidationResults)obj ) == 0);
        }
        return false;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Derived only from the keyed results; origin, container and validationErrors do not
        // contribute.
        return validationResults.hashCode();
    }

    /**
     * Adds the specified validation result to this collection.
     * @param pageEntityInError an entity that corresponds to the top level page on which the field exists.
     * @param validationCategory - one of {@link com.quatator.data.containers.DataContainer#NO_ERROR},
     * {@link com.quatator.data.containers.DataContainer#VALIDATION_ERROR} or 
     * {@link com.quatator.data.containers.DataContainer#VALIDATION_WARNING} integer values
     * @param errorMessageText - the error message text, pass null to have this instance initialized to the Locale specific default.
     * @param validationId - the ID of the Verification element.
     * @return the newly created Result instance that will hold the validation issue.
     */
    public ValidationResult addResult(CompoundKey pageEntityInError, int validationCategory, String errorMessageText, String validationId) {
        // The new result captures the container and origin current at this moment. A later
        // container change reaches it only through setDataContainer(..., true).
        ValidationResult vr = new ValidationResult(pageEntityInError, validationCategory, errorMessageText, validationId, this.dataContainer, 
                                                   this.origin, this);
        // A second result for the same key replaces the first. LinkedHashMap keeps the key's
        // original position in the iteration order.
        validationResults.put( pageEntityInError, vr );
        return vr;
    }

    /**
     * Adds the specified validation result to this collection.
     * @param fieldElementId an string that represents an atomic field that has an issue.
     * @param validationCategory - one of {@link com.quatator.data.containers.DataContainer#NO_ERROR},
     * {@link com.quatator.data.containers.DataContainer#VALIDATION_ERROR} or 
     * {@link com.quatator.data.containers.DataContainer#VALIDATION_WARNING} integer values
     * @param errorMessageText - the error message text, pass null to have this instance initialized to the Locale specific default.
     * @param validationId - the ID of the Verification element.
     * @return the newly created Result instance that will hold the validation issue, or null if the identified field does not exist.
     * @throws IllegalStateException if no DataContainer instance has been set on this instance
     */
    public ValidationResult addResult(String fieldElementId, int validationCategory, String errorMessageText, String validationId) {
        // A container is required because the field is looked up through its page.
        if (this.dataContainer == null) {
            throw new IllegalStateException( "You must set the DataContainer instance before calling this method!" );
        }
        
        Page page = this.dataContainer.getPage();
        BaseElement fieldElement = page.getFieldByName( fieldElementId );
        // An unknown field name adds nothing and returns null.
        if (fieldElement != null) {
            return addResult( fieldElement.getFieldElementKey(), validationCategory, errorMessageText, validationId );
        }
        return null;
    }
    
    /**
     * Adds the fully specified validation result to this collection, keyed by the entity key of the result.
     * @param validationResult - the result to add, all of its internals must already be set.
     */
    public void addResult(ValidationResult validationResult) {
        // Keyed by the result's own entity key, so an existing result for that key is replaced.
        validationResults.put( validationResult.getEntityId().getEntityKey(), validationResult );
    }
    
    /**
     * Checks to see if there is an existing result associated with the passed key.
     * @param searchKey - a fully qualified bad page entity key
     * @return true if an existing result exists, otherwise false.
     */
    public boolean hasExistingValidationResultForKey(CompoundKey searchKey) {
        return validationResults.containsKey(searchKey);
    }
    
    /**
     * Removes the specified instance of {@link ValidationResult} from the element validation report.
     * @param validationResult - the result to remove, must not be null.
     */
    public void remove(ValidationResult validationResult) {
        // Removes whatever result is held under this key, even if it is a different instance from
        // the one passed.
        validationResults.remove(validationResult.getEntityId().getEntityKey());
    }
}
