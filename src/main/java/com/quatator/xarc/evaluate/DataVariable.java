/*
 * Builds a rule variable from its XML element and computes its value for one result node. The
 * constructor reads the id, name and scope attributes and lets OperandFactory pick the operand
 * kind from the element's first child. evaluate asks that operand for its normalized expression
 * and replaces the placeholder tokens. It then either runs the text as an xpath against the
 * aggregate result node or returns the substituted text itself.
 */
package com.quatator.xarc.evaluate;

import com.quatator.logging.LoggingManager;
import com.quatator.utils.APDate;
import com.quatator.xarc.rule.RuleException;
import com.quatator.xpath.XPathException;
import com.quatator.xpath.XPathExpression;

import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * DataVariable class
 *
 */
public class DataVariable
{
    /**
     * LOGGER
     */
    private static final Logger LOGGER = LoggingManager.getLogger(DataVariable.class.getPackage().getName());

    protected final String id;

    protected final String name;

    protected final String scope;

    protected final Operand operand;

    protected final String nodeXpath; // this is the xpath path of the
                                      // selectNodes element.

    /**
     * Constructor
     */
    public DataVariable(final Element variableEl, final String nodeXpath) throws RuleException
    {
        this.id = variableEl.getAttributeValue("id");
        this.name = variableEl.getAttributeValue("name");
        this.scope = variableEl.getAttributeValue("scope");
        this.nodeXpath = nodeXpath;

        // OperandFactory throws RuleException when the element has no child. Passing the
        // selectNodes xpath lets field operands under that path become relative.
        this.operand = OperandFactory.createOperand(variableEl, nodeXpath);

    }

    /**
     * evaluate method
     */
    public String evaluate(final String sourceXpath, final Element dataRootEl, final String documentRootName,
            final ResultNode aggregateResult, final int index) throws RuleException
    {
        String value = null;
        try
        {
            // false means constant operands are not quoted here; the sourceXpath argument, not the
            // stored nodeXpath, decides which field prefixes are trimmed.
            String xpathExpression = operand.getNormalizedExpression(sourceXpath, false, aggregateResult);
            // The converter renders fn:count as "count( x ) ", which this turns into "intCount( x
            // ) "; every other occurrence of "count(" in the text is rewritten too.
            xpathExpression = xpathExpression.replace("count(", "intCount(");
            xpathExpression = xpathExpression.replace("#ROOT", documentRootName);

            // #TODAY takes the current date from APDate, so the same variable can give different
            // text on different days.
            String xpathToEvaluate = xpathExpression.replace("#TODAY", (new APDate()).getStringDate());

            xpathToEvaluate = WhereClause.substituteCurrentIndex(xpathToEvaluate, dataRootEl);

            // Only these three kinds are run as xpath; value, variable-reference and SQL operands
            // return the substituted text unchanged.
            if (operand instanceof FieldOperand || operand instanceof ExpressionOperand || operand instanceof XpathOperand)
            {
                LOGGER.info("EVALUATING VARIABLE XPATH=" + xpathToEvaluate);
                final XPathExpression<String> xPath = XPathExpression.get(xpathToEvaluate);
                // Only the first match is used, evaluated from the aggregate result node; this
                // early return skips the result log below.
                final Object xPathValue = xPath.evaluateFirst(aggregateResult.node);
                return XPathExpression.normalizeXPathEvaluateResult(xPathValue).toString();
            }
            value = xpathToEvaluate;

            LOGGER.info("EVALUATION RESULT FOR VARIABLE =" + value);
        }
        catch (final XPathException e)
        {
            throw new RuleException(e);
        }
        return value;
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the scope
     */
    public String getScope()
    {
        return scope;
    }

    /**
     * @return the operand
     */
    public Operand getOperand()
    {
        return operand;
    }
}
