package com.quatator.xarc.dataconverter;

import java.util.ArrayList;
import java.util.List;

/**
 * DataConverter class
 *
 */

public final class DataConverter {

    /** document level functions which have to be evaluated from the document root */
    private static final List<String> DOCUMENT_LEVEL_FUNCTIONS = new ArrayList<String>();

    private static final String XPATH_FUNCTION_PREFIX = "fn:";

    public static final String SUBSTRING_FUNCTION_PREFIX = XPATH_FUNCTION_PREFIX + "substring(";

    static {
        DOCUMENT_LEVEL_FUNCTIONS.add(XPATH_FUNCTION_PREFIX + "count");
        DOCUMENT_LEVEL_FUNCTIONS.add(XPATH_FUNCTION_PREFIX + "sum");
    }

    private DataConverter() {
    }

    /**
     * Wraps the expression in the given data function, qualifying it with the node xpath and the
     * document root for document level functions.
     */
    public static String applyConverter(final String expression, final String datafunction, final String nodeXpath, final String root,
            final boolean isQualifyingXpath) {

        String convertedExp = expression;

        // Only the document level functions (count, sum) get qualified. The node xpath is prefixed
        // first and the root second, so nodeXpath "A/B", root "R" and expression "C" give
        // "/R/A/B/C".
        if (DOCUMENT_LEVEL_FUNCTIONS.contains(datafunction)) {
            // The startsWith checks stop the node xpath being prefixed twice when the expression
            // already begins with it, with or without a leading slash.
            if (isQualifyingXpath && (nodeXpath != null) && (nodeXpath.length() > 0) && (!convertedExp.startsWith(nodeXpath))
                    && !convertedExp.startsWith("/" + nodeXpath)) {
                convertedExp = nodeXpath + "/" + convertedExp;
            }

            if ((root != null) && (root.length() > 0) && (!startsWithStep(convertedExp, root)) && !startsWithStep(convertedExp, "/" + root)) {
                convertedExp = "/" + root + "/" + convertedExp;
            }
        }

        // datafunction must not be null here. A value without the "fn:" prefix leaves the
        // expression unwrapped.
        if (datafunction.startsWith(XPATH_FUNCTION_PREFIX)) {
            if (datafunction.startsWith(SUBSTRING_FUNCTION_PREFIX)) {
                return DataConverter.applysubStringFunction(datafunction, convertedExp);
            }
            // For example, "fn:sum" with expression "X" gives "sum( X ) ".
            return datafunction.substring("fn:".length()) + "( " + convertedExp + " ) ";
        }

        return convertedExp;
    }

    public static String applyConverter(final String expression, final String datafunction, final String nodeXpath, final String root) {
        return applyConverter(expression, datafunction, nodeXpath, root, false);
    }

    /** True when exp begins with step as a whole element name, not as part of a longer name. */
    public static boolean startsWithStep(final String exp, final String step) {
        if (!exp.startsWith(step)) {
            return false;
        }
        if (exp.length() == step.length()) {
            return true;
        }
        final char next = exp.charAt(step.length());
        return !(Character.isLetterOrDigit(next) || next == '.' || next == '-' || next == '_' || next == ':');
    }

    /**
     * Inserts the xpath as the first argument of the substring function.
     *
     * @param substringfunction
     * @param xpath
     * @return the substring expression
     */
    private static String applysubStringFunction(final String substringfunction, final String xpath) {
        String processedString = xpath;
        // replace substitutes every occurrence of the prefix. For example, "fn:substring(1,3)"
        // with xpath "A/B" gives "substring(A/B,1,3)".
        processedString = substringfunction.replace(DataConverter.SUBSTRING_FUNCTION_PREFIX, "substring(" + xpath + ",");
        return processedString;
    }
}
