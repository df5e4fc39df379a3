package com.quatator.xarc.evaluate;

import com.quatator.xarc.dataconverter.DataConverter;
import com.quatator.xarc.rule.RuleException;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * An abstract Operand class, implemented by the sub classes,
 * responsible for housing the expression for each operand and preparing the
 * xpath for the left and right operands.
 *
 */

public abstract class Operand
{
    protected String expression;

    protected String function;

    protected static final List<String> AGGREGATE_FUNCTIONS = new ArrayList<String>();

    /**
     * Subclasses set this when the expression was made relative to the node xpath. DataConverter
     * then prefixes that path for document level functions.
     */
    protected boolean hasQualifyingXpath = false;

    static
    {
        AGGREGATE_FUNCTIONS.add("fn:count");
        AGGREGATE_FUNCTIONS.add("fn:sum");
    }

    /**
     * Protected method that returns the operand xpath expression.
     *
     * @return String representing the xpath for this operand.
     */
    protected abstract String getExpression();

    /**
     * protected method that initializes the operand with the required
     * properties and properties.
     *
     * @param operandEl
     *            Element holding the operand expression and its properties.
     * @param sourceXpath
     *            value holding the selectNode xpath.
     * @throws RuleException
     */
    protected void init(final Element operandEl, final String sourceXpath) throws RuleException
    {
        // Only the first child element's trimmed text is kept. OperandFactory has already rejected
        // operands with no children. A null function means no converter is applied.
        final org.jdom2.Element operandChild = operandEl.getChildren().get(0);
        this.expression = operandChild.getTextTrim();
        this.function = operandEl.getAttributeValue("function");
    }

    /**
     * Method to check if this Operand is xpath based. False by default;
     * xpath based operands override it.
     *
     * @return boolean.
     */
    protected boolean isXpathBasedOperand()
    {
        // The base class reports false. ExpressionOperand treats such operands as values that may
        // be quoted when the operator casts to string.
        return false;
    }

    /**
     * Method to get the normalized xpath for the operand expression.
     *
     * @param nodeXpath
     *            current source xpath.
     * @param shouldCastToString
     *            specifies if the operand should be cast to string during
     *            computation.
     * @param aggregateResult
     *            node set on which the operand would be computed.
     * @return String, normalized xpath expression for this operand.
     * @throws RuleException
     */
    protected String getNormalizedExpression(final String nodeXpath, final boolean shouldCastToString, final ResultNode aggregateResult)
            throws RuleException
    {
        final String root = aggregateResult.getApdata().getName();
        String xpression = this.getExpression();

        // Quoting happens before the converter, so "abc" with "fn:count" becomes "count( 'abc' )
        // ". Quotes inside the text are not escaped.
        if (shouldCastToString)
        {
            xpression = "'" + xpression + "'";
        }

        if (this.function != null) // there is an operand level data converter
                                   // function
        {

            xpression = DataConverter.applyConverter(xpression, this.function, nodeXpath, root);

        }
        return xpression;
    }

    /**
     * Method to know if the operand expression had a qualifying xpath.
     *
     * @return returns true if the expression had a qualifying xpath else
     *         returns false.
     */
    public boolean hasQualifyingXpath()
    {
        return this.hasQualifyingXpath;
    }

    /**
     * Method to check if the operand is a value based operand.
     *
     * @return boolean value.
     */
    protected boolean isValueOperand()
    {
        return false;
    }
}
