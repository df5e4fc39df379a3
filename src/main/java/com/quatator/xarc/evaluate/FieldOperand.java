package com.quatator.xarc.evaluate;

import com.quatator.domXML.ElementPathExpression;
import com.quatator.xarc.dataconverter.DataConverter;
import com.quatator.xarc.rule.RuleException;

import org.jdom2.Element;

/**
 * A Field Operand class. An operand holding a field path, converted to a W3C xpath.
 *
 */

public class FieldOperand extends Operand
{

    @Override
    protected String getExpression()
    {
        return this.expression;
    }

    @Override
    protected boolean isXpathBasedOperand()
    {
        return true;
    }

    @Override
    protected String getNormalizedExpression(final String nodeXpath, final boolean shouldCastToString, final ResultNode aggregateResult)
            throws RuleException
    {
        String expression = "";
        final String root = aggregateResult.getApdata().getName();
        // If the field starts with the node xpath, the prefix and its separating slash are cut. So
        // nodeXpath "A/B" with field "A/B/C" gives "C", field "A/B" gives ".", while any other field
        // becomes "/R/field". hasQualifyingXpath is never reset once set.
        if ((nodeXpath != null) && (nodeXpath.length() > 0) && this.getExpression().equals(nodeXpath))
        {
            expression = ".";
            this.hasQualifyingXpath = true;
        }
        else if ((nodeXpath != null) && (nodeXpath.length() > 0) && this.getExpression().startsWith(nodeXpath + "/"))
        {
            int len = nodeXpath.length();
            len += 1; // for trailing slash
            expression = this.getExpression().substring(len);
            this.hasQualifyingXpath = true;
        }
        else
        {
            expression = "/" + root + "/" + this.getExpression();
        }
        // && is converted to the xpath and operator
        if (expression.indexOf("&&") > 0)
        {
            expression = expression.replace("&&", "and");
        }

        if (this.function != null) // there is an operand level data converter
                                   // function
        {

            expression = DataConverter.applyConverter(expression, this.function, nodeXpath, root, this.hasQualifyingXpath);

        }
        return expression;
    }

    @Override
    protected void init(final Element operandEl, final String sourceXpath) throws RuleException
    {
        super.init(operandEl, sourceXpath);
        // The field path is converted to W3C xpath once, at init. getNormalizedExpression then
        // works on the converted form.
        final ElementPathExpression xpathExpression = new ElementPathExpression(expression);
        expression = xpathExpression.getW3CXPath();
    }
}
