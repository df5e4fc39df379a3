package com.quatator.xarc.rule;

import com.quatator.logging.LoggingManager;
import com.quatator.xarc.adaptors.DataAdaptor;
import com.quatator.xarc.adaptors.DataAdaptorDirectory;
import com.quatator.xarc.adaptors.MemoryDataAdaptor;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * This class processes an individual rule inside of a rule set
 */

public class RuleProcessor {

	/** The logger */
	private static final Logger LOGGER = LoggingManager.getLogger(RuleProcessor.class.getPackage().getName());

	private static final String TRUE = "t";
	private static final String FALSE = "f";
	
	private final Element rootRuleElement;
	private final String completeRulePath;
	private final String topRuleName;
	private String ruleTitle;
	private final String currentRuleId;
	private String primaryDataSourceName;
	private Action action;
	private RuleResult ruleResult;
	
	// The collection of external data sources used for this rule
	private final DataAdaptorDirectory dataAdaptorDirectory;

	// The handle to the xArc memory
	private final MemoryDataAdaptor memory;

	// Whether to highlight rosters on a TVR
	private boolean highlightRostersOnTVR;

	/** Custom messaging for the current rule */
	private List<MessageContainer> customMessages;

	/** The steps associated with this rule */
	private List<AcordStep> ruleSteps;

	/**
	 * Constructor.
	 * 
	 * @param ruleSetRuleHolder The rule set rule wrapper
	 * @param dataAdaptorDirectory The collection of data adaptors
	 * @throws RuleException
	 */
	RuleProcessor(RuleSetRuleHolder ruleSetRuleHolder, final DataAdaptorDirectory dataAdaptorDirectory) throws RuleException {
		this.dataAdaptorDirectory = dataAdaptorDirectory;
		// The "MEMORY" entry must be a MemoryDataAdaptor or this cast fails.
		this.memory = (MemoryDataAdaptor) dataAdaptorDirectory.get("MEMORY");
		rootRuleElement = ruleSetRuleHolder.getRootRuleElement();
		completeRulePath = ruleSetRuleHolder.getFullRulePath();
		topRuleName = rootRuleElement.getAttributeValue("name");
		ruleTitle = rootRuleElement.getAttributeValue("title");
		if ( ruleTitle == null ) {
			ruleTitle = topRuleName;
		}
		currentRuleId = ruleSetRuleHolder.getRuleId();
		this.highlightRostersOnTVR = ruleSetRuleHolder.highlightRostersOnTVR();
		
		// This runs last because each AcordStep receives this processor and may read the fields
		// set above.
		extractElements(rootRuleElement);
	}
	
	/**
	 * Captures all the elements of interest.
	 * 
	 * @param ruleRoot The root element
	 * @throws RuleException
	 */
	private void extractElements(Element ruleRoot) throws RuleException {
		Element actionEl = ruleRoot.getChild("action");
		if (actionEl != null) {
			action = new Action(actionEl);
		}
		List<Element> steps = ruleRoot.getChildren("step");
		loadSteps(steps);
	}

	/**
	 * Extracts the step information
	 * 
	 * @param steps The step list to process
	 * @throws RuleException
	 */
	private void loadSteps(List<Element> steps) throws RuleException {
		int size = steps.size();
		// Steps keep their document order, which is the order in which run() executes them.
		ruleSteps = new ArrayList<AcordStep>(size);
		
		for( int ix=0; ix < size; ix++  ) {
			Element e = steps.get(ix);
			AcordStep s = new AcordStep(e, this);
			ruleSteps.add(s);
		}
	}
	
	/**
	 * Runs this rule
	 * 
	 * @return RuleResult a handle that allows the caller to interrogate the outcomes of this rule's processing
	 * @throws RuleException
	 */
	RuleResult run() throws RuleException{
		boolean bypass = determineWhetherToBypass();
		if ( bypass ) {
			LOGGER.log(Level.FINE, "Execution of rule: " +  topRuleName + " is set to bypass." );
			// A bypassed rule reports false, like a failed one, but leaves memory untouched.
			ruleResult = new RuleResult(topRuleName, ruleTitle, completeRulePath, highlightRostersOnTVR);
			ruleResult.setActualResult(false);
			LOGGER.log(Level.FINE, completeRulePath + ": test is BYPASSED." );
		} else {

			LOGGER.log(Level.FINE, "\n@@BEGIN RULE: " + topRuleName + "\n" );

			// Loop through the steps successively, while the result of each step is
			// acceptable.
			int size = ruleSteps.size();
			for( int ix=0; ix < size; ix++ ) {
				AcordStep currentStep = ruleSteps.get(ix);
				boolean stop = runStep(currentStep);
				if ( stop ) {
					break;
				}
			}
			// runStep sets ruleResult only when a step fails, so null here means every step
			// passed. A rule with no steps passes.
			if ( ruleResult == null ) {
				ruleResult = new RuleResult(topRuleName, ruleTitle, completeRulePath, highlightRostersOnTVR);
				ruleResult.setActualResult(true);
				
				// Update the memory
				memory.updateLogicalField(completeRulePath, TRUE);
				LOGGER.log(Level.FINE, completeRulePath + ": final outcome is TRUE." );
			}
		} 
		return ruleResult;
	}

	/**
	 * Returns true to stop the step loop. A false step result also records the failing RuleResult.
	 */
	private boolean runStep(AcordStep step) throws RuleException {
		if ( !step.run() ) {
			// Step result was FALSE, rule outcome must be FALSE
			ruleResult = new RuleResult(topRuleName, ruleTitle, completeRulePath, highlightRostersOnTVR);
			ruleResult.setActualResult(false);
			memory.updateLogicalField(completeRulePath, FALSE);
			return true;
		}
		return false;
	}

	/**
	 * Determines if this rule should be bypassed, based on the value of the dependsOn attribute
	 * @return boolean true means bypass, false means do not bypass
	 * @throws RuleException 
	 */
	private boolean determineWhetherToBypass() throws RuleException {
		String depends = rootRuleElement.getAttributeValue("dependsOn");
		if ( depends == null ) {
			return false;
		}
		
		List<String> dependencies = parseDependsOn(depends);
		int size = dependencies.size();
		
		// Every dependency must be met, and the first one that asks for a bypass ends the check.
		for( int ix=0; ix < size; ix++ ) {
			String dependency = dependencies.get(ix);
			boolean bypass = checkPriorRuleOutcome(dependency);
			if ( bypass ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses the value of a dependsOn attribute
	 * @param depends the value of the attribute
	 * @return List<String>
	 */
	private List<String> parseDependsOn(String depends) {
		List<String> out = new ArrayList<String>();
		// The tokenizer drops empty pieces, so ";;" or a trailing ';' adds no entry, and an empty
		// attribute bypasses nothing.
		StringTokenizer st = new StringTokenizer( depends, ";" ); //$NON-NLS-1$
		while( st.hasMoreTokens() ) {
			out.add(st.nextToken());
		}
		return out;
	}

	/**
	 * Checks the outcome of the prior rule named in a dependsOn entry
	 * 
	 * @param dependency a single 'ruleName=true/false' entry
	 * @return boolean - true means bypass, false means do not bypass
	 * @throws RuleException 
	 */
	private boolean checkPriorRuleOutcome(String dependency) throws RuleException {		
		// Only the first '=' splits the entry, so "a=b=true" depends on "a" with a run value of
		// "b=true". Anything other than exactly "true" after the '=' is treated as false.
		int index = dependency.indexOf('=');
		if ( index == -1 ) {
			throw new RuleException("RuleProcessor: rule contained a bad 'dependsOn' attribute - no equal sign found.  " +
					"Syntax is: 'myRule=true/false' or 'myRuleSetFile.myRuleSetName.myRuleFile.myRule=true/false'");
		}
		String dependsOn= dependency.substring(0, index);
		String runIf = dependency.substring(index + 1);
		
		// Dot in 'dependsOn' name, means full, qualified name
		index = dependsOn.indexOf('.');
		// An unqualified name takes everything up to the last dot of this rule's path. For
		// example, in "claims.checkA" a dependsOn of "checkB=true" looks up "claims.checkB".
		if ( index == -1 ) {
			// Not found, so use the qualifier of the current rule's path
			index = completeRulePath.lastIndexOf('.');
			dependsOn = completeRulePath.substring(0,index + 1) + dependsOn;
		}
		String ruleOutcome = memory.getLogicalField(dependsOn);
		// When no outcome is recorded, a "true" dependency bypasses the rule and any other value
		// lets it run.
		if ( ruleOutcome == null ) {
			LOGGER.log(Level.INFO, "No predecessor rule outcome found for   " +
					"a rule with a dependsOn: " + topRuleName);

			if ( runIf.equals("true") ) { //$NON-NLS-1$
				return true;
			} else {
				return false;
			}
		}
		
		// Memory holds "t" or "f". For "true" only "t" lets the rule run; otherwise only "f" does.
		if ( runIf.equals("true") ) { //$NON-NLS-1$
			if ( ruleOutcome.equals(TRUE) ) {
				return false;
			} else {
				return true;
			}
		}
		
		if ( ruleOutcome.equals(FALSE) ) {
			return false;
		}
		
		return true;
	}

	/**
	 * Sets the primary data source name
	 * @param primaryDataSourceName
	 */
	void setPrimaryDataSourceName(String primaryDataSourceName) {
		this.primaryDataSourceName = primaryDataSourceName;
	}


	/**
	 * Gets the top rule name
	 * 
	 * @return String top rule name
	 */
	String getTopRuleName() {
		return topRuleName;
	}

	/**
	 * Gets a data adaptor by name
	 * 
	 * @return DataAdaptor the named data adaptor
	 */
	public DataAdaptor getDataAdaptor(String name) {
		return dataAdaptorDirectory.get(name);
	}

	/**
	 * Gets the action
	 * 
	 * @return Action the action
	 */
	Action getAction() {
		return action;
	}

	/**
	 * Gets the current rule id.
	 * 
	 * @return String The rule id
	 */
	String getCurrentRuleId() {
		return currentRuleId;
	}

	/**
	 * Gets the primary data source for this rule, if defined
	 * 
	 * @return DataAdaptor the primary data adaptor
	 */
	DataAdaptor getPrimaryDataAdaptor() {
		return dataAdaptorDirectory.get(primaryDataSourceName);
	}

	/**
	 * Gets the data adaptor directory
	 * @return DataAdaptorDirectory the data adaptor directory
	 */
	DataAdaptorDirectory getDataAdaptorDirectory() {
		return dataAdaptorDirectory;
	}

	/**
	 * Gets the root rule element
	 * @return Element the root rule element
	 */
	Element getRootRuleElement() {
		return rootRuleElement;
	}
	
	/**
	 * Add a custom message to this rule.
	 * 
	 * @param msg
	 */
	void addMessage(String msg) {
		// The list is created on first use, so it stays null for a rule with no custom messages.
		if ( customMessages == null ) {
			customMessages = new ArrayList<MessageContainer>();
		}
		// Messages without field names carry an empty field-name string.
		MessageContainer mc = new MessageContainer( "", msg );
		customMessages.add(mc);
	}

	/**
	 * Add a custom message to this rule.
	 * @param badFieldNames A string with all the bad field names
	 * @param msg
	 */
	void addMessage(String badFieldNames, String msg) {
		if ( customMessages == null ) {
			customMessages = new ArrayList<MessageContainer>();
		}
		MessageContainer mc = new MessageContainer( badFieldNames, msg );
		customMessages.add(mc);
	}

}
