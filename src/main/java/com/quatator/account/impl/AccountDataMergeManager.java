package com.quatator.account.impl;

import com.quatator.account.model.IAccountLossSummaryManager;
import com.quatator.data.apdata.CollectionProcessor;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.factory.GenericFactory;
import com.quatator.fieldvalidation.validators.BaseValidator;
import com.quatator.id.Id;
import com.quatator.preconditions.PreConditions;
import com.quatator.preconditions.PreConditionsStore;
import com.quatator.product.VersionKey;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.version.VersionNumber;
import com.quatator.workitem.impl.WorkItemException;
import com.quatator.workitem.model.WorkItemType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import org.jdom2.util.IteratorIterable;

/**
 * Copies contacts, locations and, when enabled, losses from one account's data into another, then
 * saves the target. The source account's stored data is read but never written.
 */
public class AccountDataMergeManager {

    private static final String LOCATION = "Location";
    private static final String MISC_PARTY = "MiscParty";
    private static final String LOSS = "Loss";

    /**
     * Uses the runtime class name, so timer names show a subclass when one is used.
     */
    protected final String derivedClassName = this.getClass().getName();
    private final Id fromAccountId;
    private final Id toAccountId;

    /**
     * Constructor
     *
     * @param fromAccountId The account to merge from
     * @param toAccountId The account to merge into
     */
    public AccountDataMergeManager(final Id fromAccountId, final Id toAccountId) {
        this.fromAccountId = fromAccountId;
        this.toAccountId = toAccountId;
    }

    /**
     * @return accountId
     */
    public Id getFromAccountId() {
        return fromAccountId;
    }

    /**
     * @return accountId
     */
    public Id getToAccountId() {
        return toAccountId;
    }

    /**
     * merge related data fields. This method inserts these elements of data:
     *  MiscParty
     *  Location
     *  Loss (when the loss history integration kit is enabled)
     * @param fromApData
     * @param toApData
     * @throws APException
     */
    protected void mergeAcordData(APDataCollection fromApData, APDataCollection toApData) throws APException {
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".mergeAcordData");
        try {
            // Clone the source document
            Document doc = fromApData.getDocument().clone();
            // Works on a clone, so detaching nodes later moves them out of the copy and leaves
            // fromApData unchanged.
            Element srcRoot = doc.getRootElement();
            // Remove the id attribute from the src doc
            removeIdAttribute(srcRoot);
            // Done before copying so the source holder does not arrive as a second AccountHolder
            // in the target. Ids were stripped just before, so copied elements bring no source id
            // values.
            removeSourceAccountHolder(srcRoot);
            // Merge Contacts
            Element rootElement = toApData.getDocument().getRootElement();
            // Contacts, then locations, then losses. Each call rereads the target's
            // ExternalSystemId values, so ids brought in by an earlier call also block matches in
            // a later one.
            insertAfter(MISC_PARTY, rootElement, srcRoot.getChildren(MISC_PARTY));
            // Merge locations
            insertAfter(LOCATION, rootElement, srcRoot.getChildren(LOCATION));
            
            // If The Loss History Data feature is turned on
            if (AppProperties.getAppProperties().getTrueFalseBooleanProperty("LOSS_HISTORY_DATA_PREFILL.enable_integration_kits", false)) {
                
                // Merge Losses
                insertAfter(LOSS, rootElement, srcRoot.getChildren(LOSS));
                
                // Update the loss summary information for this account - If a loss manager is specified
                IAccountLossSummaryManager lossSummaryManager =  (IAccountLossSummaryManager) GenericFactory.create("loss_history_integration.loss_summary_manager_classname", "");
                // The summary is rebuilt from toApData after the losses are inserted. Nothing
                // happens when no manager object is created.
                if (lossSummaryManager != null) {
                    lossSummaryManager.createOrUpdateLossSummaryInfo(toApData);
                }
                // End - If a loss manager is specified
            }      
            // End - If The Loss History Data feature is turned on
            
            // Update the IDs on the new data
            toApData.updateIdAttributes(null, null);
            // Runs after all insertions so the added MiscParty elements get their saved flag too.
            executeRosterMetaDataReSetting(toApData);
        } finally {
            perfObject.stop();
        }
    }

    /**
     * Collects trimmed ExternalSystemId texts under the root. Blank values are left out so an
     * empty id never counts as a match.
     */
    protected Set<String> getPublicIds(Element targetRoot) {
        ElementFilter ef = new ElementFilter("ExternalSystemId", targetRoot.getNamespace());
        IteratorIterable<Element> descendants  = targetRoot.getDescendants(ef);
        Set<String> publicIdSet = new HashSet<String>();
        while(descendants.hasNext()) {
            String publicId = descendants.next().getTextTrim();
            if (false == BaseValidator.checkIsEmpty(publicId)) {
                publicIdSet.add(publicId);
            }
        }
        return publicIdSet;
    }

    /**
     * This method resets meta data attributes for every element added as a part of merge.
     * We set savedAttribute's value to "true" for element which has valid child element i.e MiscPartyInfo,
     * because this new added element is same as other roster item process page saved.
     *
     * @param apDataCollection APData Collection.
     * @throws APException If an error occurs.
     */
    protected void executeRosterMetaDataReSetting(APDataCollection apDataCollection) throws APException {
        // Sets the flag on every MiscParty in the collection, not only merged ones. For example,
        // three contacts where the second lacks MiscPartyInfo get saved = true, false, true.
        int contacts = apDataCollection.getCount(MISC_PARTY);
        for (int i=0;i<contacts;i++) {
            int roles = apDataCollection.getCount(MISC_PARTY + "[" + i + "]." + "MiscPartyInfo");
            if (0 == roles) {
                apDataCollection.setAttributeText(MISC_PARTY,i,"saved",  Boolean.FALSE.toString());
            } else {
                apDataCollection.setAttributeText(MISC_PARTY,i,"saved",  Boolean.TRUE.toString());
            }
        }
    }

    /**
     * Only the first element, in any namespace, whose trimmed text is AccountHolder is handled;
     * its grandparent is the party. If that party also has a NamedInsured role, the AccountHolder
     * role's container is removed; otherwise the role is renamed NamedInsured.
     */
    private void removeSourceAccountHolder(Element root) {
        ElementFilter ef = new ElementFilter("MiscPartyRoleCd");
        IteratorIterable<Element> descendants  = root.getDescendants(ef);
        Element accountHolder = null;
        while(descendants.hasNext()) {
            Element elm = descendants.next();
            if("AccountHolder".equals(elm.getTextTrim())) {
                accountHolder  = elm;
                break;
            }
        }
        if (null != accountHolder) {
            Element parent = accountHolder.getParentElement();
            Element miscPartyEl = parent.getParentElement();
            IteratorIterable<Element> miscPartyDescendants  = miscPartyEl.getDescendants(ef);
            boolean hasNamedInsured = false;
            while(miscPartyDescendants.hasNext()) {
                Element elm = miscPartyDescendants.next();
                if("NamedInsured".equals(elm.getTextTrim())) {
                    hasNamedInsured = true;
                    break;
                }
            }
            if(hasNamedInsured) {
                miscPartyEl.removeContent(parent);
            } else {
                accountHolder.setText("NamedInsured");
            }
        }
    }

    /**
     * Source elements sharing any ExternalSystemId with the target are skipped. The id set is
     * taken once, so two source elements with the same new id are both inserted.
     */
    protected void insertAfter(String elementName, Element rootElement, List<Element> contents) {
        if (null == contents || contents.size() == 0)  return;
        Set<String> existingPublicIds = getPublicIds(rootElement);
        ElementFilter ef = new ElementFilter("ExternalSystemId");
        List<Element> newMiscParties = new ArrayList<Element>();
        for (int i = 0; i < contents.size(); i++) {
            Element e = contents.get(i);
            // Check the ExternalSystemId for uniqueness
            IteratorIterable<Element> descendants  = e.getDescendants(ef);
            boolean publicIdFound = false;
            while(descendants.hasNext()) {
                String value = descendants.next().getTextTrim();
                if (existingPublicIds.contains(value)) {
                    publicIdFound = true;
                    break;
                }
            }
            if (!publicIdFound) {
                newMiscParties.add(e);
            }
        }
        if (newMiscParties.size()>0) {
            // See if we have other elements with similar names so we know where it should be inserted
            List<Element> elements = rootElement.getChildren(elementName, rootElement.getNamespace());
            // With no child of that name, the new elements go after the last child of the root
            // instead.
            if (null == elements || elements.size() ==0) {
                elements = rootElement.getChildren();
            }
            Element lastElement = elements.get(elements.size()-1);
            Element parentElement = lastElement.getParentElement();
            int index = parentElement.indexOf(lastElement);
            // Now insert the element to the parent element
            for (int i = 0; i < newMiscParties.size(); i++) {
                Element e = newMiscParties.get(i);
                // Detached first, as a JDOM element can have only one parent. The index grows each
                // pass to keep source order: a last match at 4 puts two new elements at 5 and 6.
                e.detach();
                index++;
                parentElement.addContent(index, e);
            }
        }
    }

    /**
     * This method recursively removes the id attribute from the element and all of its descendants.
     *
     * @param elm
     */
    private void removeIdAttribute(Element elm) {
        elm.removeAttribute("id");
        List<Element> elms = elm.getChildren();
        if (null != elms) {
            for (Element e : elms) {
                removeIdAttribute(e);
            }
        }
    }

    /**
     * Update precondition of toAccount data.
     *
     * @param connection
     * @param accountId
     * @param accountDataCollection
     * @param userName
     * @throws APException
     */
    protected void updatePrecondition(Connection connection, Id accountId, APDataCollection accountDataCollection, String userName) throws APException {
        // Preconditions come from the merged data under the account key at the default version,
        // and are saved only when one is returned.
        PreConditions preConditions = PreConditionsStore.acquire(new VersionKey("account", VersionNumber.getDefaultVersion()), accountDataCollection, connection, true);
        if (preConditions != null) {
            PreConditionsStore.persist(preConditions, connection);
        }
    }

    /**
     * This method actually drives the data merge process.
     */
    public APDataCollection merge(ISecurityProfile securityProfile, DatabaseResourceAgent dbResourceAgent) throws WorkItemException {
        PerfObject perfObject = PerfObjectCollector.startNew(derivedClassName + ".merge");
        try {
            Connection connection = dbResourceAgent.getConnection(false);
            APDOMDBManager domManager = new APDOMDBManager(connection);
            APDataCollection fromApData = domManager.get(fromAccountId.intValue());
            APDataCollection toApData = domManager.get(toAccountId.intValue());
            mergeAcordData(fromApData, toApData);
            // Marked dirty before persisting. Preconditions are updated after the save, on the
            // same connection.
            toApData.setDirtyFlag(true);
            //Save the merged data.
            domManager.persist(toApData, securityProfile.getSubject().getLoginId(), CollectionProcessor.resolveDomainType(WorkItemType.ACCOUNT_WORK_ITEM_TYPE));
            updatePrecondition(connection, toAccountId, toApData, securityProfile.getSubject().getLoginId());
            return toApData;
        } catch (APException e) {
            // Both failure kinds surface as WorkItemException; the timer stops either way.
            throw new WorkItemException(e);
        } catch (SQLException e) {
            throw new WorkItemException(e);
        } finally {
            perfObject.stop();
        }

    }
}
