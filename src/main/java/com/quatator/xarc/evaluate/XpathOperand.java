/*
 * An operand whose expression is an XPath, turned into a path that can be evaluated against a
 * result node. init converts a slash-free element name into a W3C XPath through
 * ElementPathExpression, keeping any ".." out of that conversion. getNormalizedExpression then
 * makes the path relative to the node xpath, leaves a path that already starts with the data root
 * alone, or prefixes any other path with the root name. It also replaces && with "and" and applies
 * the optional converter function.
 */
package com.quatator.xarc.evaluate;

import com.quatator.domXML.ElementPathExpression;
import com.quatator.xarc.dataconverter.DataConverter;
import com.quatator.xarc.rule.RuleException;

import org.jdom2.Element;

public class XpathOperand extends Operand {

    @Override
    protected String getExpression() {
        return expression;
    }

    @Override
    protected boolean isXpathBasedOperand() {
        return true;
    }

    @Override
    protected String getNormalizedExpression(String nodeXpath, boolean shouldCastToString,
            ResultNode aggregateResult) throws RuleException {
        String expression = getExpression();
        String processedExpression = "";
        // The root step is the name of the result's apdata element.
        String root = aggregateResult.getApdata().getName();

        // Example: with nodeXpath "/Policy/Line", "/Policy/Line/Amt" becomes "Amt", and
        // "/Policy/Line" itself becomes ".". The flag set here is passed on to the converter.
        if(nodeXpath != null && nodeXpath.length() > 0
                && (expression.equals(nodeXpath) || expression.startsWith(nodeXpath + "/"))) {
            processedExpression = expression.substring(nodeXpath.length());
            if (processedExpression.startsWith("/")) {
                processedExpression = processedExpression.substring(1);
            }
            if (processedExpression.length() == 0) {
                processedExpression = ".";
            }
            hasQualifyingXpath = true;
        } else if(DataConverter.startsWithStep(expression, root) || DataConverter.startsWithStep(expression, "/" + root)) {
            processedExpression = expression;
        } else {
            // Example: with root "Data", "Amt" becomes "/Data/Amt".
            processedExpression = "/" + root + "/" + expression;
        }

        // The check is greater than zero, so an && at the very start of the expression is left as
        // it is.
        if (processedExpression.indexOf("&&") > 0) {
            processedExpression = processedExpression.replace("&&", "and");
        }

        if(function != null){
            processedExpression = DataConverter.applyConverter(processedExpression,
                                                               function,
                                                               nodeXpath,
                                                               root,
                                                               hasQualifyingXpath);
        }

        return processedExpression;
    }

    @Override
    protected void init(Element operandEl, String sourceXpath) throws RuleException {
        super.init(operandEl, sourceXpath);
        // If no path provided, then handle case of just an element name
        String processedExpression = expression;
        // Expressions that already contain a slash are kept exactly as configured.
        if (processedExpression.indexOf('/') == -1) {
            // Hide the double period from the path conversion.
            if (processedExpression.indexOf("..") >= 0) {
                // The ^^ placeholder is turned back into ".." after conversion.
                processedExpression = processedExpression.replace("..", "^^");
            }

            ElementPathExpression pathExpression = new ElementPathExpression(processedExpression);
            processedExpression = pathExpression.getW3CXPath();
            expression = processedExpression.replace("^^", "..");
        }
    }

}
