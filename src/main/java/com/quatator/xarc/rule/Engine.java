/*
 * Runs rules in list order, with a new RuleProcessor for each holder over the shared adaptor
 * directory, and returns their results in the same order. After each run, processResult logs the
 * outcome at FINE and copies the action's messages onto the result. Severity and custom data are
 * copied only when the rule evaluated to true.
 */
package com.quatator.xarc.rule;

import com.quatator.logging.LoggingManager;
import com.quatator.xarc.adaptors.DataAdaptorDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Engine {

    private static final Logger LOGGER = LoggingManager.getLogger(Engine.class.getPackage().getName());

    private Engine() {
    }

    public static List<RuleResult> execute(List<RuleSetRuleHolder> rules, DataAdaptorDirectory directory) throws RuleException {
        int size = rules.size();
        List<RuleResult> ruleResults = new ArrayList<RuleResult>(size);
        // A RuleException from any rule ends the loop, and the results gathered so far are not
        // returned.
        for(int ix = 0 ; ix < size ; ix++) {
            RuleSetRuleHolder holder = rules.get(ix);
            RuleProcessor ruleProcessor = new RuleProcessor(holder, directory);
            RuleResult ruleResult = ruleProcessor.run();
            processResult(ruleProcessor, ruleResult);
            ruleResults.add(ruleResult);
        }
        return ruleResults;
    }

    private static void processResult(RuleProcessor ruleProcessor, RuleResult ruleResult) {
        String ruleName = ruleProcessor.getTopRuleName();
        boolean result =  ruleResult.getResult();
        if(!result) {
            LOGGER.log(Level.FINE,ruleName + ": evaluates to false." + "\n" + "@@END RULE: " + ruleName + "\n");
        } else {
            LOGGER.log(Level.FINE, ruleName + ": evaluates to true." + "\n" + "@@END RULE: " + ruleName + "\n");
        }

        Action action = ruleProcessor.getAction();
        if(action != null) {
            // Messages are copied whether the rule passed or failed.
            ruleResult.setMessages(action.getMessages());
            if(result) {
                ruleResult.setSeverityLevel(action.getSeverityLevel());
                ruleResult.setCustomData(action.getCustomData());
            }
        }
    }
}
