/*
 * Selects the elements a rule step works on and filters them through the step's where clauses. The
 * constructor reads the step's selectNodes child: its xpath (defaulting to "/", converted to W3C
 * form), the useRosterIndex flag, the where clauses and the variables, all built against that
 * path. evaluate clones the input data and fetches source elements, either through the "INDEX"
 * memory adaptor's id array or by running the xpath. It wraps each element in a ResultNode,
 * computes every variable for each node, then applies the clauses in order to that list.
 * sourceXpath is mutable state that evaluate may change mid-run and resets in a finally block.
 */
package com.quatator.xarc.evaluate;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.logging.LoggingManager;
import com.quatator.xarc.adaptors.DataAdaptorDirectory;
import com.quatator.xarc.adaptors.MemoryDataAdaptor;
import com.quatator.xarc.rule.RuleException;
import com.quatator.xpath.XPathException;
import com.quatator.xpath.XPathExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * NodeSelector class
 *
 */
public class NodeSelector
{

    /**
     * LOGGER
     */
    private static final Logger LOGGER = LoggingManager.getLogger(NodeSelector.class.getPackage().getName());

    /**
     * Holds the clone made by the latest evaluate call; getElementsForSource reads its root, so it
     * must be set first.
     */
    protected APDataCollection apData;

    protected List<WhereClause> whereClauses = new ArrayList<WhereClause>();

    protected List<DataVariable> dataVariables = new ArrayList<DataVariable>();

    protected String sourceXpath;

    /**
     * Only the exact attribute value "false" turns the index lookup off.
     */
    protected boolean useRosterIndex = true;

    protected DataAdaptorDirectory dataAdaptorDirectory;

    protected String ruleName;

    protected Element stepEl;

    /**
     * Constructor
     */
    public NodeSelector(final Element stepEl, final String ruleName, final DataAdaptorDirectory dataAdaptorDirectory)
            throws RuleException
    {
        this.dataAdaptorDirectory = dataAdaptorDirectory;
        this.ruleName = ruleName;
        this.stepEl = stepEl;

        // A step without a selectNodes child makes the next line throw NullPointerException.
        final Element selectNodeEl = stepEl.getChild("selectNodes");
        // Get all the SOURCE_VARIABLES
        final Element variablesEl = selectNodeEl.getChild("variables");

        List<Element> variableEl = new ArrayList<Element>();

        if (variablesEl != null)
        {
            variableEl = variablesEl.getChildren("variable");
        }

        final String useRosterIndexStr = selectNodeEl.getAttributeValue("useRosterIndex");

        if ((useRosterIndexStr != null) && useRosterIndexStr.equals("false"))
        {
            this.useRosterIndex = false;
        }

        final String xpath = selectNodeEl.getAttributeValue("xpath");

        // A missing or empty xpath means the whole document; evaluate later turns "/" into "/"
        // plus the data name.
        if ((xpath == null) || (xpath.length() == 0))
        {
            this.sourceXpath = "/";
        }
        else
        {
            this.sourceXpath = xpath;
        }
        // The conversion happens before the clauses and variables are built, so they all receive
        // the W3C form.
        final ElementPathExpression xpathExpression = new ElementPathExpression(this.sourceXpath);
        this.sourceXpath = xpathExpression.getW3CXPath();
        this.initWhereClauses(selectNodeEl); // Initialize the where clauses.
        this.initDataVariables(variableEl);

    }

    protected void initWhereClauses(final Element selectNodeEl) throws RuleException
    {
        final List<Element> whereClauseNodes = selectNodeEl.getChildren("where");
        for (final Element whereNode : whereClauseNodes)
        {
            final WhereClause whereClause = new WhereClause(whereNode, this.sourceXpath);
            this.whereClauses.add(whereClause);

        }
    }

    /**
     * @param variableElements
     * @throws RuleException
     */
    protected void initDataVariables(final List<Element> variableElements) throws RuleException
    {
        for (final Element variableEl : variableElements)
        {
            // Each variable takes this selector's source xpath as its nodeXpath.
            final DataVariable varExp = new DataVariable(variableEl, this.sourceXpath);
            this.dataVariables.add(varExp);
        }
    }

    /**
     * evaluate() method. Selects the source nodes and applies the where clauses to them.
     *
     * @return
     * @throws RuleException
     */
    public List<ResultNode> evaluate(final APDataCollection acordData) throws RuleException
    {
        List<ResultNode> resultNodes = null;
        // With no where clauses the result is null, not an empty list, and no variables are
        // computed.
        if (this.whereClauses.size() == 0)
        {
            return resultNodes; // Don't think we should evaluate the
            // datafilter if there are no where clauses. Just
            // return.
        }
        // Generated ids and clause changes land on the clone; the untouched input is handed to
        // each ResultNode as its original data.
        this.apData = (APDataCollection) acordData.clone(); // Clone here as we
                                                            // don't want to
                                                            // overwrite the
                                                            // "raw" input
                                                            // source.
        final Element dataRoot = this.apData.getRootElement();
        String selectedXpath = this.sourceXpath;
        try
        {
            if (this.sourceXpath.equals("/"))
            {
                // For data named "R", "/" becomes "/R". Because selectedXpath is captured again
                // after this step, the finally block keeps "/R" for later calls.
                this.sourceXpath = "/" + this.apData.getName();
            }
            selectedXpath = this.sourceXpath;
            List<Element> results = this.getElementsForSource(this.sourceXpath);
            resultNodes = this.createResultNodes(results, this.apData, acordData);
            // Every variable is computed for every node before any clause runs.
            this.processVariables(resultNodes, acordData.getName());
            // this is the actual xpath expression evaluation takes place
            LOGGER.info("EVALUATING XPATH=" + this.sourceXpath);
            // Starts false, so an empty source selection makes the first clause return null.
            boolean continueOnFailure = false;
            for (final WhereClause clause : this.whereClauses)
            {
                // The check is on the element list, which is fetched again only in the branch
                // below.
                if (results.isEmpty())
                {
                    if (continueOnFailure)
                    {
                        // This overwrites sourceXpath for the rest of this call only.
                        this.sourceXpath = "/" + dataRoot.getName();
                        // The retry selects from the document root element, and the new
                        // sourceXpath is also the one passed to later clauses.
                        results = this.getElementsForSource(this.sourceXpath);
                        resultNodes = this.createResultNodes(results, this.apData, acordData);
                        this.processVariables(resultNodes, acordData.getName());
                    }
                    else
                    {
                        return null;
                    }
                }
                // Each clause gets the shared result list, and its own continueOnFailure flag
                // governs what the next iteration does on an empty selection.
                clause.evaluate(dataRoot, this.sourceXpath, resultNodes, acordData.getName());
                continueOnFailure = clause.continueOnFailure;
            }
        }
        catch (final XPathException e)
        {
            LOGGER.severe("Exception evaluating Xpath expressions. Error message: " + e.getMessage());
            throw new RuleException(e);
        }
        finally
        {
            // Undoes any root override made inside the loop, on both normal exit and exception.
            this.sourceXpath = selectedXpath;
        }

        return resultNodes;

    }

    /**
     * @param results
     * @param apData
     * @param originalApData
     * @return
     */
    private List<ResultNode> createResultNodes(final List<Element> results, final APDataCollection apData, final APDataCollection originalApData)
    {
        final List<ResultNode> resultNodes = new ArrayList<ResultNode>();
        for (final Element result : results)
        {
            final Attribute idAttribute = result.getAttribute("id");

            if (idAttribute == null)
            {
                // Elements without an id get one generated from the cloned data, so only the clone
                // is altered.
                result.setAttribute("id", apData.generateUID());
            }
            // Each node records the current sourceXpath, which may be the root override.
            final ResultNode node = new ResultNode(this.sourceXpath, result, apData, this.dataAdaptorDirectory, this.ruleName);
            node.setOriginalApdata(originalApData);
            resultNodes.add(node);
        }
        return resultNodes;
    }

    protected void processVariables(final List<ResultNode> resultNodes, final String documentRoot) throws RuleException
    {
        // Positions are 1-based in list order, so the first node gets index 1.
        int index = 1;
        for (final ResultNode result : resultNodes)
        {
            result.processDataVariables(this.dataVariables, documentRoot, index);
            index++;
        }
    }

    /**
     * @return the sourceXPath
     */
    public String getSourceXpath()
    {
        return this.sourceXpath;
    }

    /**
     * @param sourceXPath
     *            the sourceXPath to set
     */
    public void setSourceXpath(final String sourceXpath)
    {
        this.sourceXpath = sourceXpath;
    }

    private List<Element> getElementsForSource(final String sourceXpath) throws XPathException
    {

        List<Element> results = new ArrayList<Element>();

        // Every slash becomes a dot, so "/R/A" gives ".R.A". The predicates are then stripped to
        // form the index lookup key.
        final String apSourceXpath = sourceXpath.replace("/", "."); // use relative
                                                              // paths
        final ElementPathExpression elementPathExpression = new ElementPathExpression(apSourceXpath);
        final String expressionWithOutPrecidates = elementPathExpression.getExpressionWithOnlyElementHierarchy();

        // check if index adaptor has the repeating index.
        final MemoryDataAdaptor indexAdaptor = (MemoryDataAdaptor) this.dataAdaptorDirectory.get("INDEX");
        // The "INDEX" entry must be a MemoryDataAdaptor; a null array means no roster index exists
        // for this path.
        final int[] idArray = (int[]) indexAdaptor.getObject(expressionWithOutPrecidates);

        final Element dataRoot = this.apData.getRootElement();

        // With an index in use, at most one aggregate element is returned; otherwise every xpath
        // match under the clone's root is returned.
        if ((idArray != null) && this.useRosterIndex)
        {
            final Aggregate aggregate = new Aggregate();
            aggregate.acquireFrom(this.apData, // parentEl
                    expressionWithOutPrecidates, // elementName
                    idArray);

            if (aggregate.getElement() != null)
            {
                results.add(aggregate.getElement());
            }

        }
        else
        {
            // this is the actual xpath expression evaluation takes place
            final XPathExpression<Element> xPath = XPathExpression.get(sourceXpath);
            final List<Element> theseResults = xPath.evaluate(dataRoot);
            results.addAll(theseResults);
        }

        return results;

    }

}
