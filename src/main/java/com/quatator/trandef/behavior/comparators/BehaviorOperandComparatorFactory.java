/*
 * Turns a raw behavior operand string into a configured comparator. createInstance records a
 * leading '!' as negation and picks the comparator type. Exactly '*' gets the shared match-any
 * singleton, an operand starting with a tag from the special-operator table gets a reflectively
 * created class, and anything else gets a boolean or equality comparator. It then hands the
 * operand, without the '!', to the comparator's setValue. isInExact reuses the same table to flag
 * operands that plain equality cannot match.
 */
package com.quatator.trandef.behavior.comparators;

import com.quatator.xpath.XPathExpression;

/**
 * <p>
 * Creates the {@link BehaviorOperandComparator} instance that should be used to comparing values. This factory is also
 * responsible for converting given values to their Java counterparts
 * </p>
 *
 *
 */
public class BehaviorOperandComparatorFactory implements IBehaviorOperandComparatorFactory {

    private static final long serialVersionUID = -4576819254873575426L;
    protected static final String NOT_CHAR = "!";

    @Override
    public BehaviorOperandComparator createInstance(final String behaviorOperand) {
        BehaviorOperandComparator comparator = null;
        boolean negationOn = false;

        // Negation is only recorded here; the '!' stays in behaviorOperand for the type checks
        // below and is cut off only when the value is set.
        if (behaviorOperand.startsWith(NOT_CHAR)) {
            negationOn = true;
        }

        // Only the exact operand '*' reaches the shared singleton, whose setValue ignores the
        // operand, so sharing it keeps no per-operand state.
        if (behaviorOperand.equals(MatchAnyComparator.MATCH_ANY)) {
            comparator = MatchAnyComparator.get();
        } else {
            SpecialOperatorCreationInfo specialOperatorCreationInfo = findSpecialOperatorCreationInfo(behaviorOperand);
            if (specialOperatorCreationInfo != null) {
                comparator = specialOperatorCreationInfo.createBehaviorOperandComparator(behaviorOperand);
            } else if (behaviorOperand.indexOf('(') > -1
                    && !XPathExpression.containsXPath(behaviorOperand)) {
                throw new IllegalArgumentException(
                        "Unrecognized behavior operand: '" + behaviorOperand + "'" + " found in behavior file.");
            } else {
                String lowerCasedOperand = behaviorOperand.toLowerCase();
                // The check uses the whole operand case-insensitively, so 'TRUE' or 'False' gives
                // a boolean comparator and anything else falls through to string equality.
                if ((Boolean.TRUE.toString().equals(lowerCasedOperand)
                        || Boolean.FALSE.toString().equals(lowerCasedOperand))) {
                    comparator = new BooleanOperandComparator();
                } else {
                    comparator = new EqualityComparator();
                }
            }
        }

        if (negationOn) {
            comparator.setNegationOn();
            // Subclasses parse the operand minus the '!', so !in('A','B') reaches
            // InListComparator.setValue as in('A','B').
            comparator.setValue(behaviorOperand.substring(1));
        } else {
            comparator.setValue(behaviorOperand);
        }

        return comparator;
    }

    /**
     * Pairs a search tag with the comparator class to build when an operand starts with that tag.
     */
    private static final class SpecialOperatorCreationInfo {
        private final String searchTag;
        private final Class<?> supportingComparatorClass;

        private SpecialOperatorCreationInfo(final String searchTag, final Class<?> supportingComparatorClass) {
            this.searchTag = searchTag;
            this.supportingComparatorClass = supportingComparatorClass;
        }

        private BehaviorOperandComparator createBehaviorOperandComparator(
                final String operand) {
            try {
                // A fresh instance is made for each operand through the class's no-argument
                // constructor; reflection failures are rethrown with the class, tag and operand
                // named for the behavior file author.
                return (BehaviorOperandComparator) supportingComparatorClass.newInstance();
            } catch (InstantiationException | IllegalAccessException ex) {
                StringBuilder exceptionText = new StringBuilder("Could not create Java class: '");
                exceptionText.append(supportingComparatorClass.getName());
                exceptionText.append("', supporting search tag: '");
                exceptionText.append(searchTag);
                exceptionText.append("', behavior operand configured: '");
                exceptionText.append(operand);
                exceptionText.append("' found in behavior file.");
                throw new IllegalArgumentException(exceptionText.toString(), ex);
            }
        }
    }

    /**
     * Special operators are indicated by instructions within the text values delimited in the transaction definitions.
     * They are denoted at the beginning of the string delimiter, ignoring any pre-operator (ex. '!').
     */
    private static final SpecialOperatorCreationInfo[] SPECIAL_OPERATOR_CREATION_INFO = {
            new SpecialOperatorCreationInfo(InListComparator.INLIST, InListComparator.class),
            new SpecialOperatorCreationInfo(DateComparator.DATE_BEFORE, DateComparator.class),
            new SpecialOperatorCreationInfo(DateComparator.DATE_AFTER, DateComparator.class),
            new SpecialOperatorCreationInfo(DateComparator.DATE_EQUAL, DateComparator.class),
            new SpecialOperatorCreationInfo(LessThanComparator.LESS_THAN, LessThanComparator.class),
            new SpecialOperatorCreationInfo(GreaterThanComparator.GREATER_THAN,
                    GreaterThanComparator.class),
            new SpecialOperatorCreationInfo(MatchAnyComparator.MATCH_ANY, MatchAnyComparator.class) };


    /**
     * Returns the first table entry whose tag sits at position 0, or at position 1 after a leading
     * '!'; gt(5) and !lt(3) find GreaterThanComparator and LessThanComparator, while 'x gt(5)'
     * finds nothing.
     */
    private static SpecialOperatorCreationInfo findSpecialOperatorCreationInfo(final String behaviorOperand) {
        for (SpecialOperatorCreationInfo specialOperatorCreationInfo : SPECIAL_OPERATOR_CREATION_INFO) {
            int specialPos = behaviorOperand.indexOf(specialOperatorCreationInfo.searchTag);
            if (specialPos == 0
                    || (specialPos == NOT_CHAR.length() && behaviorOperand.startsWith(NOT_CHAR))) {
                return specialOperatorCreationInfo;
            }
        }
        return null;
    }

    /**
     * Returns true for the wildcard, any negation, a value starting with '.', or any
     * special-operator tag; only the remaining plain literals count as exact.
     */
    @Override
    public boolean isInExact(final String value) {

        if (value.equals(MatchAnyComparator.MATCH_ANY)) {
            return true; // the match any character is a wildcard by nature
        } else if (value.startsWith("!")) {
            return true; // this requires evaluation as its a NOT (!) operator
        }

        else if (value.startsWith(".")) {
            return true; // a .xsd field value is being evaluated, let it slide as these are enumerated
        } else if (findSpecialOperatorCreationInfo(value) != null) {
            return true; // all special operators are mapped to behavior entries so leave them alone
        }
        return false;
    }
}
