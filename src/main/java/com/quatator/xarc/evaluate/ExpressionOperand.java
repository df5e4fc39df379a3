/*
 * Turns a nested operator and its operands into one xpath string. init reads the optional function
 * attribute and builds exactly one operator from the expression child through OperatorFactory.
 * getNormalizedExpression calls buildExpression, which collects each operand's own normalized
 * xpath and joins them with the operator. It then optionally quotes the result and wraps it in a
 * data-converter function. Operands may themselves be expression operands, so building recurses
 * down the tree.
 */
package com.quatator.xarc.evaluate;

import com.quatator.logging.LoggingManager;
import com.quatator.xarc.dataconverter.DataConverter;
import com.quatator.xarc.rule.RuleException;

import java.util.List;
import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * An Expression Operand class. An operand that receives two operands and generates an xpath expression
 * for the operation between the operands.
 *
 */

public class ExpressionOperand extends Operand
{

    /** LOGGER */
    private static final Logger LOGGER = LoggingManager.getLogger(ExpressionOperand.class.getPackage().getName());

    /**
     * Set only by initOperator, so buildExpression can run only after init.
     */
    protected IXArcOperator operator;

    @Override
    protected String getExpression()
    {
        return this.expression;
    }

    /**
     * super.init is not called, so the child's text never reaches expression; the xpath comes from
     * buildExpression instead.
     */
    @Override
    protected void init(final Element operandEl, final String sourceXpath) throws RuleException
    {
        final Element expressionEl = operandEl.getChildren().get(0);

        this.function = operandEl.getAttributeValue("function");

        initOperator(expressionEl, sourceXpath);

    }

    protected void initOperator(final Element expressionEl, final String sourceXpath) throws RuleException
    {

        final List<Element> operatorElements = expressionEl.getChildren("expressionOperator");
        // Zero operator elements make get(0) below throw IndexOutOfBoundsException rather than
        // RuleException.
        if (operatorElements.size() > 1)
        {
            LOGGER.severe(expressionEl.getName() + " cannot have more than one operator ==>" + expressionEl.toString());
            throw new RuleException(expressionEl.getName() + " cannot have more than one operator ==>" + expressionEl.toString());
        }

        this.operator = OperatorFactory.createOperatorInstance(operatorElements.get(0), sourceXpath);
    }

    /**
     * Returning true makes a parent ExpressionOperand pass false for casting, so a nested
     * expression is never quoted by its parent.
     */
    @Override
    protected boolean isXpathBasedOperand()
    {
        return true;
    }

    @Override
    protected String getNormalizedExpression(final String nodeXpath, final boolean shouldCastToString, final ResultNode aggregateResult)
            throws RuleException
    {
        final String root = aggregateResult.getApdata().getName();
        String expression = this.buildExpression(nodeXpath, aggregateResult);
        if (shouldCastToString)
        {
            // Quoting wraps the whole built xpath, turning it into one string literal.
            expression = "'" + expression + "'";
        }

        if (this.function != null) // there is an operand level data converter
                                   // function
        {

            // The four-argument overload passes isQualifyingXpath false, so only the root is
            // prepended. For example, function fn:count, expression "C" and root "R" give "count(
            // /R/C ) ".
            expression = DataConverter.applyConverter(expression, this.function, nodeXpath, root);

        }
        return expression;
    }

    public String buildExpression(final String nodeXpath, final ResultNode aggregateResult) throws RuleException
    {
        String xpath = ".";
        // Slot 0 holds the left operand and slot 1 the right; more than two operands would
        // overflow this array.
        final String operandsXpaths[] = new String[2];
        // get the xpath string for each operand
        final Operand[] operands = this.operator.getOperands();
        for (int i = 0; i < operands.length; i++)
        {
            final Operand op = operands[i];
            // A null operand leaves its slot null, and a null right slot marks a unary expression
            // below.
            if (op != null)
            {
                if (op.isXpathBasedOperand())
                {
                    operandsXpaths[i] = op.getNormalizedExpression(nodeXpath, false, aggregateResult);
                }
                else
                {
                    // Non-xpath operands such as constants are quoted when the operator asks for
                    // string evaluation.
                    operandsXpaths[i] = op.getNormalizedExpression(nodeXpath, this.operator.shouldCastToString(), aggregateResult);

                }
            }
        }

        if (operandsXpaths[1] != null) // binary operand
        {
            // A date operator is rendered as a call. Operator "f" with "a" and "b" gives "f(a, b )
            // ", while other operators give the infix form "a f b".
            if (this.operator instanceof DateOperator)
            {
                xpath = this.operator.getOperatorExpression() + "(" + operandsXpaths[0] + ", " + operandsXpaths[1] + " ) ";
            }
            else
            {
                xpath = operandsXpaths[0] + " " + this.operator.getOperatorExpression() + " " + operandsXpaths[1];
            }

        }
        else
        {
            // In the unary case the operator text is dropped. The result is null if the left slot
            // is also empty.
            xpath = operandsXpaths[0];
        }
        return xpath;
    }

}
