package com.quatator.upload;

import com.quatator.connect.conversion.distributed.AgencyConnectConversionStepData;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessage;
import com.quatator.connect.conversion.shared.AgencyConnectStatusMessageCollection;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IdIterator;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.logging.Logger;

/**
 * Removes aggregates that match an element path from a data collection document.
 * The removal can optionally be limited by the value of a sub element of each aggregate,
 * tested against an include list and an exclude list.
 */
public class AggregateRemover {

    private static final Logger LOGGER = LoggingManager.getLogger(AggregateRemover.class.getPackage().getName());
    protected final String aggregatePath;

    /**
     * Built from an array. Duplicate entries collapse into one, and the initial capacity is the
     * array length. The constructor only ever passes non-null arrays.
     */
    private static final class StringSet extends HashSet<String> {

        private static final long serialVersionUID = 1L;

        public StringSet(String[] uniqueStringList) {
            super(uniqueStringList.length);
            for (int ix = 0; ix < uniqueStringList.length; ix++) {
                this.add(uniqueStringList[ix]);
            }
        }
    }

    protected final ElementPathExpression parsedAggregatePath = new ElementPathExpression();
    protected final String subElementName;
    protected final String getValueXPath;
    protected final StringSet includeSet;
    protected final StringSet excludeSet;

    /**
     * Simply remove all aggregates that match the aggregatePath.
     */
    public AggregateRemover(String aggregatePath) {
        this(aggregatePath, null, null, null);
    }

    /**
     * Remove aggregates that match the aggregatePath, filtered by the non null include and exclude lists.
     * <p>
     * If excludeSet and includeSet are null then remove all aggregates that match aggregatePath.
     * <p>
     * If the includeSet is passed then remove all aggregates whose tested value does not match
     * a string in the include set.
     * <p>
     * If the excludeSet is passed then remove all aggregates whose tested value matches a string
     * in the exclude set.
     * <p>
     * The tested value is the value of the sub element, or of the aggregate itself if no sub element name is given.
     * @param aggregatePath the element path pattern such as <code>/Applicant/Coverages[1]</code>  
     * @param subElementName the sub element name pattern such as <code>Type</code> 
     * @param includeSetIn list of values that the sub element must match for the aggregate to be kept
     * @param excludeSetIn list of values that if matched by the sub element cause the aggregate to be removed
     */
    public AggregateRemover(String aggregatePath, String subElementName, String[] includeSetIn, String[] excludeSetIn) {
        this.aggregatePath = aggregatePath;
        parsedAggregatePath.setExpression(aggregatePath);
        this.subElementName = subElementName;
        if (null != this.subElementName) {
            // With a sub element name, the tested value comes from that child of each aggregate.
            // Without one, it comes from the aggregate itself.
            this.getValueXPath = ElementPathExpression.buildNextElementPath(aggregatePath, subElementName);
        } else {
            this.getValueXPath = this.aggregatePath;
        }

        // A null list turns that test off. An empty array is not null: an empty include set
        // removes every aggregate, and an empty exclude set on its own removes none.
        if (null != includeSetIn) {
            includeSet = new StringSet(includeSetIn);
        } else {
            includeSet = null;
        }
        if (null != excludeSetIn) {
            excludeSet = new StringSet(excludeSetIn);
        } else {
            excludeSet = null;
        }
    }

    /**
     * Test all aggregates in this data block and remove ones that meet our configuration criteria.
     */
    public int apply(APDataCollection apData, AgencyConnectConversionStepData stepData) {

        // If the root is not a match for the path then bail.
        if (!APDOMFactory.isValidElementPath(apData.getName(), parsedAggregatePath.getExpressionWithOnlyElementHierarchy())) {
            // Nothing is removed, and 0 is returned, when the document root is not the head of the
            // path's element hierarchy.
            return 0;
        }

        IdIterator idIterator = new IdIterator(parsedAggregatePath, apData.getName());

        int deletesTransacted = 0;
        int[] idArray = null;

        // Handle path's with no repeating elements
        if (idIterator.numberOfRepeatingLevels() == 0) {
            // With no repeating levels there is no id array. A missing value tests as the empty
            // string.
            String valueToTest = apData.getFieldValue(this.getValueXPath, null, "");
            if (evaluate(apData, null, valueToTest, stepData)) {
                deletesTransacted++;
            }
        }
        // Every deletion restarts the iterator from the first aggregate. Aggregates that were kept
        // are read and tested again after each removal, so the work grows with kept times removed.
        while ((idArray = idIterator.findNext(apData)) != null) {
            // Look at the path and find the sub element and get its current value
            String valueToTest = apData.getFieldValue(this.getValueXPath, idArray, "");

            if (evaluate(apData, idArray, valueToTest, stepData)) {
                deletesTransacted++;
                // deleting one of these aggregates will REALLY mess up our count, so start the iterator over again.
                idIterator.init(this.parsedAggregatePath, apData.getName());
            }
        }

        return deletesTransacted;
    }

    /**
     * The include test wins. When both lists are given, the exclude set is only checked for values
     * found in the include set. Returns true only when an aggregate was removed.
     */
    private boolean evaluate(APDataCollection apData, int[] idArray, String valueToTest,
            AgencyConnectConversionStepData stepData) {

        boolean deleteFlag = false;

        // If we have a white list and we didn't match then delete it
        if (includeSet != null && !includeSet.contains(valueToTest)) {
            deleteFlag = true;
        }
        // else if we have a blacklist and we DID match then delete it.
        else if (excludeSet != null && excludeSet.contains(valueToTest)) {
            deleteFlag = true;
        }
        // if there is neither a white list nor a black list then delete it!
        else if (excludeSet == null && includeSet == null) {
            deleteFlag = true;
        }

        if (deleteFlag) {
            return removeAggregate(apData, idArray, stepData);
        } else {
            return false;
        }
    }

    /**
     * Remove the specified aggregate from the import data collection document.
     * Implementers can log an audit message
     */
    protected boolean removeAggregate(APDataCollection apData, int[] idArray,
            AgencyConnectConversionStepData stepData) {

        // The audit must run before the delete, because the dump reads the aggregate that
        // deleteElement takes away.
        auditRemoveAggregate(apData, idArray, stepData);
        apData.deleteElement(this.aggregatePath, idArray);
        return true;
    }

    /**
     * If the dump fails, the error is logged and the stream is returned as it stands, possibly
     * empty. The audit line is still written.
     */
    protected static ByteArrayOutputStream getAggregateDump(APDataCollection apData, String aggregatePath, int[] idArray) 
    { 
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try
        {
            apData.dump(os, aggregatePath, idArray);
        }
        catch (APException ae)
        {
            ExceptionLogger.log(ae, AggregateRemover.class, "getAggregateDump");
        }
        return os;
    }

    /**
     * Simple log message to logger and to the status message collection, if any.
     */
    protected void auditRemoveAggregate(APDataCollection apData, int[] idArray, AgencyConnectConversionStepData stepData) {
        ByteArrayOutputStream aggDump = getAggregateDump(apData, this.aggregatePath, idArray); 
        StringBuilder auditLine = new StringBuilder("Removed aggregate contents: ");
        auditLine.append(aggDump.toString());
        try {
            aggDump.close();
        } catch (IOException dontCare) {
            // closing an in-memory stream has no effect
        }
        String logLine = auditLine.toString();
        LOGGER.fine(logLine);

        // The audit always goes to the logger. It goes to the status messages only when both the
        // step data and its message collection are present.
        if (null != stepData) {
            AgencyConnectStatusMessageCollection messages =  stepData.getStatusMessageCollections();
            if (null != messages) {
                messages.add(logLine, AgencyConnectStatusMessage.SEVERITY_INFORMATIONAL, AgencyConnectStatusMessage.CATEGORY_BUSINESS, null);
            }
        }
    }
}
