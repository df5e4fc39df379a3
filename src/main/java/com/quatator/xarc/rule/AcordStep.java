/*
 * One rule step that selects nodes from the Acord data source and attaches messages to them when
 * any match. The constructor fixes the data source name, registers it as primary on the shared
 * RuleProcessor and builds a NodeSelector from the step element. run takes the primary adaptor's
 * native object as an APDataCollection, evaluates the selector against it and reports whether any
 * node matched.
 */
package com.quatator.xarc.rule;

import com.quatator.domXML.APDataCollection;
import com.quatator.xarc.adaptors.DataAdaptor;
import com.quatator.xarc.adaptors.DataAdaptorDirectory;
import com.quatator.xarc.evaluate.NodeSelector;
import com.quatator.xarc.evaluate.ResultNode;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public final class AcordStep {

    private final RuleProcessor ruleProcessor;

    private final String topRuleName;

    private final String dataSourceName;

    private final NodeSelector nodeSelector;

    /**
     * Replaced on every run call; it holds only the nodes selected by the latest run.
     */
    private List<ResultNode> stepResults;

    private final Action action;

    public AcordStep(Element stepEl, RuleProcessor ruleProcessor) throws RuleException {

        this.ruleProcessor = ruleProcessor;
        action = ruleProcessor.getAction();
        topRuleName = ruleProcessor.getTopRuleName();
        dataSourceName = "Acord";
        // Registering the name is a side effect of constructing the step, so it changes state on
        // the shared processor.
        this.ruleProcessor.setPrimaryDataSourceName(dataSourceName);
        DataAdaptorDirectory adaptorDirectory = ruleProcessor.getDataAdaptorDirectory();
        nodeSelector = new NodeSelector(stepEl, topRuleName, adaptorDirectory);
    }

    public boolean run() throws RuleException {
        DataAdaptor da = ruleProcessor.getPrimaryDataAdaptor();
        APDataCollection apData = (APDataCollection) da.getNativeDataObject();
        stepResults = nodeSelector.evaluate(apData);
        // A null or empty selection returns false and generates no messages.
        if(stepResults != null && !stepResults.isEmpty()) {
            generateMessages();
            return true;
        }
        return false;
    }

    /**
     * Only messages that have text are used; each matched result node builds its own copy of the
     * message through createMessage.
     */
    protected void generateMessages() {
        if (action != null) {
            List<Message> messages = action.getMessagesForProcessing();
            for(Message message: messages) {
                if (message.hasMessageText()) {
                    List<MessageContainer> messageBin = new ArrayList<MessageContainer>();
                    if (stepResults != null && !stepResults.isEmpty()) {
                        for (ResultNode result : stepResults) {
                            result.createMessage(message);                        
                        }
                    } else {
                        MessageContainer mc = new MessageContainer("",
                                message.getMessage());
                        messageBin.add(mc);
                        message.addCompletedMessageContainers(messageBin);
                    }
                }
            }
        }
    }
}
