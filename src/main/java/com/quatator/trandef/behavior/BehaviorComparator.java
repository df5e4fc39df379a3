package com.quatator.trandef.behavior;

import com.quatator.logging.LoggingManager;
import com.quatator.preconditions.PreConditions;
import com.quatator.trandef.behavior.comparators.BehaviorOperandComparator;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.utils.AppProperties;
import com.quatator.xpath.XPathVariables;

import java.util.Set;
import java.util.logging.Logger;

/**
 *         This class will compare a behavior entry's key and its associated where
 *         clauses.
 */
public class BehaviorComparator implements IBehaviorComparator {

    private static final long serialVersionUID = -218453274172761056L;

    private static final Logger LOGGER = LoggingManager.getLogger(BehaviorComparator.class.getPackage().getName());

    /**
     * This is the value that will be returned when pre-conditions doesn't have a
     * previously stored value for a where clause.
     */
    protected String preConditionsGlobalDefaultValue = "";

    /**
     * No argument/default constructor.
     */
    public BehaviorComparator() {
        super();
    }

    /**
     * Compare the key.
     * 
     * @param behaviorEntry The behavior entry to use for comparison.
     * @param evalKey       The evaluation key or the key that is to be compared
     *                      against.
     * @return Will be zero if equal, non-zero integer, either positive or negative,
     *         if not equal.
     */
    @Override
    public int compare(BehaviorEntry<?> behaviorEntry, CompoundKey evalKey) {
        // A null builder means debugging is off for this entry; the later blocks test it instead
        // of asking the entry again.
        StringBuilder debugInfo = behaviorEntry.isDebuggingOn()
                ? new StringBuilder("Preliminary evaluation of behavior: " + behaviorEntry)
                : null;

        int diff = 0;
        BehaviorOperandComparator[] behaviorOperandComparator = behaviorEntry.getCompiledCompoundKey();
        // The part-count difference is the first result, so keys of different lengths never match.
        // For example, 4 compiled parts against 3 evaluation parts gives 1, and the loop below is
        // skipped.
        diff = behaviorOperandComparator.length - evalKey.getPartCount();

        if (diff == 0) {

            String evalSubKey;
            int keyIx = 0;
            // This stops at the first part that does not match, and diff keeps that part's result.
            for (; diff == 0 && keyIx < behaviorOperandComparator.length; keyIx++) {
                evalSubKey = evalKey.getPart(keyIx);
                diff = behaviorOperandComparator[keyIx].compareTo(evalSubKey);
            }

            // The class test runs only after the part-by-part test has failed. Its result replaces
            // the part result, so a match on classes turns a failed key into a match.
            if (diff != 0 && evalKey.hasSubstantiveClasses()) {
                // Here we will try class comparisons if the straight test failed.
                int classesDiff = 0;
                int classIx = 0;
                Set<String> classes;
                // Each position is compared against the set of classes at the same index. The loop
                // stops at the first position that does not match.
                for (; classesDiff == 0 && classIx < behaviorOperandComparator.length; classIx++) {
                    classes = evalKey.getClasses(classIx);
                    classesDiff = behaviorOperandComparator[classIx].compareTo(classes);
                }
                diff = classesDiff;
            }
        }

        // The debug filter only limits what gets logged; it never changes the diff that is
        // returned.
        if (debugInfo != null) {
            BehaviorOperandComparator[] debugFilterComparator = behaviorEntry.getCompiledDebugFilter();
            int debugFilterDiff = 0;
            // With no filter set, debugFilterDiff stays 0, so every evaluation of this entry is
            // logged.
            if (debugFilterComparator != null) {
                debugFilterDiff = debugFilterComparator.length - evalKey.getPartCount();
                for (int ix = 0; debugFilterDiff == 0 && ix < debugFilterComparator.length; ix++) {
                    debugFilterDiff = debugFilterComparator[ix].compareTo(evalKey.getPart(ix));
                }
            }

            if (debugFilterDiff == 0) {
                debugInfo.append(" against the current evaluation key: ");
                debugInfo.append(evalKey);
                debugInfo.append(" evaluated to ");
                debugInfo.append(diff == 0);
                LOGGER.info(debugInfo.toString());
            }
        }
        return diff;
    }

    /**
     * Compare the pre-conditions.
     * 
     * @param behaviorEntry    The behavior entry to use for comparison.
     * @param preConditionsObj The pre-conditions or the data store that is to be
     *                         compared against.
     * @return Will be zero if equal, non-zero integer, either positive or negative,
     *         if not equal.
     */
    @Override
    public int compare(BehaviorEntry<?> behaviorEntry, PreConditions preConditionsObj) {
        int diff = 0;

        // Null pre-conditions leave diff at 0, which counts as a match, as the interface states.
        if (preConditionsObj != null) {
            StringBuilder debugInfo = behaviorEntry.isDebuggingOn()
                    ? new StringBuilder("Secondary evaluation of behavior: " + behaviorEntry)
                    : null;

            XPathVariables xPathVariables = preConditionsObj.getXPathVariables();

            WhereClause[] whereClauses = behaviorEntry.getWhereClauses();
            // An empty where-clause array skips the loop and returns 0, so the entry matches any
            // pre-conditions. The loop stops at the first clause that fails.
            for (int whereIx = 0; diff == 0 && whereIx < whereClauses.length; whereIx++) {
                // A value missing from the pre-conditions is replaced by
                // preConditionsGlobalDefaultValue before the comparison.
                Object currentPreConditionValue = preConditionsObj.getFieldValue(whereClauses[whereIx],
                        preConditionsGlobalDefaultValue);
                diff = whereClauses[whereIx].getCompiledPropertyValue().compareTo(currentPreConditionValue);

                if (debugInfo != null) {
                    debugInfo.append(AppProperties.LINE_BREAK);
                    debugInfo.append(xPathVariables);
                    debugInfo.append(AppProperties.LINE_BREAK);
                    debugInfo.append("Comparison of where clause: ");
                    debugInfo.append(whereClauses[whereIx]);
                    debugInfo.append(" against the preconditions data store value: ");
                    debugInfo.append(currentPreConditionValue);
                    debugInfo.append(" evaluated to ");
                    debugInfo.append(diff == 0);
                }
            }

            if (debugInfo != null) {
                LOGGER.info(debugInfo.toString());
            }
        }

        return diff;
    }

    /**
     * Sets the value to use as the default when a where clause can't be found in
     * pre-conditions.
     * 
     * @param preConditionsGlobalDefaultValue The default value.
     */
    @Override
    public void setPreConditionsGlobalDefaultValue(String preConditionsGlobalDefaultValue) {
        this.preConditionsGlobalDefaultValue = preConditionsGlobalDefaultValue;
    }

}
