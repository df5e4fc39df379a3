package com.quatator.trandef.behavior;

import com.quatator.trandef.behavior.comparators.BehaviorOperandComparator;
import com.quatator.trandef.behavior.comparators.IBehaviorOperandComparatorFactory;
import com.quatator.trandef.behavior.comparators.MatchAnyComparator;
import com.quatator.xpath.XPathExpression;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Where clauses are key-value pairs intended to further qualify the semantic
 * ‘applicability’ of a behavior entry, e.g., a hot field or an export/import
 * entry. Unlike the more general com.quatator.trandef.provider.CompoundKey
 * class, each clause within a behavior entry is semantically equivalent to a
 * SQL where clause, e.g., <code>valInsurance_Product_Cd="SIP"</code>.
 * <p>
 * This class also supports an alternative form of where clause given as an
 * XPath expression. In this form, XPathExpression handles the
 * parsing/tokenization of the supplied where clause.
 * <p>
 * Since this class is a 'composite' class of the TransactionDefinitionProvider
 * it is subject to String.intern processing. Use of String.intern works well
 * for the implementation of this provider since it is primarily instantiated
 * from tokenized Strings.
 */
public class WhereClause implements Serializable {
    private static final long serialVersionUID = -3938655340557901708L;
    /** The name lh. */
    private final String propertyName;
    /** The value rh. */
    private final String propertyValue;
    /** The XPath expression equivalent of this where clause. */
    private final XPathExpression<?> xPath;

    /** isSet bit. */
    private static final byte IS_SET_REQUESTED_BIT = 0x01;
    /** isCount bit. */
    private static final byte IS_COUNT_REQUESTED_BIT = 0x02;

    /**
     * The associated comparator that will compare this property's value against a
     * provided operand.
     */
    private BehaviorOperandComparator compiledPropertyValue;
    /**
     * Sentinel instance for instances of behavior entries without where clauses.
     */
    public static final WhereClause[] NONE = new WhereClause[0];

    /**
     * Instance representing an invalid/null WhereClause.
     */
    public static final WhereClause NULL_WHERE_CLAUSE = new WhereClause();

    /** Field flags. */
    private byte flags;

    /**
     * Null constructor.
     */
    public WhereClause() {
        // All fields stay null, with no XPath parsing, no interning and no flags set.
        this(null, null);
    }

    /**
     * Constructor.
     *
     * @param propertyName  The property name -or- simple/complex xPath expression.
     * @param propertyValue The property value -or- a constant value.
     */
    public WhereClause(String propertyName, String propertyValue) {
        this(propertyName, propertyValue, false, false);
    }

    /**
     * Constructor.
     *
     * @param propertyName     The property name -or- simple/complex xPath
     *                         expression.
     * @param propertyValue    The property value -or- a constant value.
     * @param isSetRequested   Flag indicating whether or not a property must be set.
     * @param isCountRequested Flag indicating whether or not the count of a property
     *                         needs to be used.
     */
    public WhereClause(String propertyName, String propertyValue, boolean isSetRequested, boolean isCountRequested) {
        super();
        if (propertyName != null) {
            // Names recognised as XPath are kept as given and parsed once here. Plain names are
            // interned, so equal names share one String instance.
            if (XPathExpression.containsXPath(propertyName)) {
                this.propertyName = propertyName;
                this.xPath = XPathExpression.getAndValidate(this.propertyName);
            } else {
                // If legacy lh where clause then we'll intern the string value.
                this.propertyName = propertyName.intern();
                this.xPath = null;
            }
        } else {
            this.propertyName = null;
            this.xPath = null;
        }

        if (propertyValue != null) {
            // Values come mostly from tokenized strings, so interning lets equal values share one
            // instance.
            this.propertyValue = propertyValue.intern();
        } else {
            this.propertyValue = null;
        }

        // Flags start at 0, and setFlag only sets bits, so only the constructor decides them.
        setFlag(IS_SET_REQUESTED_BIT, isSetRequested);
        setFlag(IS_COUNT_REQUESTED_BIT, isCountRequested);
    }

    private void setFlag(byte bit, boolean flag) {
        if (flag) {
            this.flags |= bit;
        }
    }

    private boolean getFlag(byte bit) {
        // The "> 0" test works because the bits are 0x01 and 0x02. A bit of 0x80 would make the
        // byte result negative and read as false.
        return (this.flags & bit) > 0;
    }

    /**
     * Getter for isSetRequested.
     *
     * @return Will be true if and only if the 'isSet' modifier is set.
     */
    public boolean isSetRequested() {
        return getFlag(IS_SET_REQUESTED_BIT);
    }

    /**
     * Getter for isCountRequested.
     *
     * @return Will be true if and only if the 'isCount' modifier is set.
     */
    public boolean isCountRequested() {
        return getFlag(IS_COUNT_REQUESTED_BIT);
    }

    /**
     * Specifies whether this should be evaluated according to the rules of XPath.
     *
     * @return boolean If XPath evaluation rules should apply.
     */
    public boolean evaluateAsXPathExpression() {
        // xPath is non-null only when the constructor recognised the name as XPath.
        return this.xPath != null;
    }

    /**
     * Returns property name.
     *
     * @return Returns the lh value.
     */
    public String getPropertyName() {
        return this.propertyName;
    }

    /**
     * Returns property value.
     *
     * @return Returns the rh value.
     */
    public String getPropertyValue() {
        return this.propertyValue;
    }

    /**
     * Compile this where clause.
     *
     * @param comparatorFactory The means by which string keys and values will be
     *                          converted.
     */
    public void compile(IBehaviorOperandComparatorFactory comparatorFactory) {
        // This must run before BehaviorComparator tests pre-conditions, which calls compareTo on
        // the result. A null value is passed to the factory as is.
        this.compiledPropertyValue = comparatorFactory.createInstance(this.propertyValue);
    }

    /**
     * The property value compiled into a comparator.
     *
     * @return Will be null if this where clause hasn't been compiled.
     */
    public BehaviorOperandComparator getCompiledPropertyValue() {
        return compiledPropertyValue;
    }

    /**
     * Gets the corresponding {@link XPathExpression}.
     *
     * @return Will be null if this {@link WhereClause} isn't also encoded as an
     *         {@link XPathExpression}.
     */
    public XPathExpression<?> getXPath() {
        return xPath;
    }

    /**
     * Returns a debug-level string representation of this entry's state.
     *
     * @return String debug representation of this class
     */
    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder(this.getClass().getName());
        stateAsString.append("[name=");
        stateAsString.append(this.getPropertyName());
        stateAsString.append(", value=");
        stateAsString.append(this.getPropertyValue());
        stateAsString.append(", isSetRequested=");
        stateAsString.append(this.isSetRequested());
        stateAsString.append(", isCountRequested=");
        stateAsString.append(this.isCountRequested());
        stateAsString.append(", xPath=");
        stateAsString.append(this.getXPath());
        stateAsString.append("]");

        return stateAsString.toString();
    }

    /**
     * Custom read object handling for this instance.
     *
     * @param inputStream the stream to read from
     * @throws IOException            if unable to read into the stream
     * @throws ClassNotFoundException if shared class could not be found
     */
    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        inputStream.defaultReadObject();

        // Deserialization creates a separate MatchAnyComparator, so it is replaced by the shared
        // instance.
        if (compiledPropertyValue instanceof MatchAnyComparator) {
            // This replaces/reuses the singleton of this class.
            this.compiledPropertyValue = MatchAnyComparator.get();
        }
    }

}
