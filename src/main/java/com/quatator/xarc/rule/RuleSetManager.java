/*
 * Loads xArc rule_file documents into a cache held by the resource repository, and builds ordered
 * lists of rule holders for a rule set from that cache. load reads each resource whose root is
 * rule_file, indexes its rule elements by library name plus rule name in a
 * CompiledRuleLibraryEntity, and stores each entity in a RuleSetCache keyed by library name alone.
 * getRuleSet fetches the cache through the registered provider, resolves each rule reference of
 * the set against it, wraps matching elements in RuleSetRuleHolder objects and numbers them.
 */
package com.quatator.xarc.rule;

import com.quatator.connector.model.XArcRules;
import com.quatator.connector.model.XArcRulesSet;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.xarc.adaptors.ArcResourceProvider;
import com.quatator.xarc.search.XARCRuleSearchProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

public class RuleSetManager extends ArcResourceProvider {

    private static final String RULE_FILE_ELEMENT = "rule_file";

    /**
     * Holds the compiled libraries of one load pass; load creates a new instance each time instead
     * of filling an existing one.
     */
    private static final class RuleSetCache {

        /**
         * Keyed by a two-part key whose second part is null, so there is one entry per rule_file
         * name attribute.
         */
        private final Map<ResourceEntityKey, CompiledRuleLibraryEntity> allRuleFiles = new HashMap<>();

        private Map<ResourceEntityKey, CompiledRuleLibraryEntity> getAllRuleFiles() {
            return allRuleFiles;
        }
    }

    public static final class CompiledRuleLibraryEntity extends CompiledResourceEntity {

        private static final long serialVersionUID = 4314184937578506219L;
        /**
         * The linked map keeps rules in the order they appear in the file, which is the order in
         * which getRulesFromRuleFile adds holders.
         */
        private Map<ResourceEntityKey, Element> rules = new LinkedHashMap<>();
        private Element rulefile;
        private String ruleLibraryName;
        private String ruleLibraryTitle;

        public CompiledRuleLibraryEntity(Resource resource, Element rulefile) {
            super(resource);
            this.rulefile = rulefile;
            ruleLibraryName = rulefile.getAttributeValue("name");
            ruleLibraryTitle = rulefile.getAttributeValue("title");
        }

        /**
         * Leaves the rule file element, library name and title null; only the rules map exists,
         * and setCompiledObject can replace it.
         */
        public CompiledRuleLibraryEntity(Resource resource) {
            super(resource);
        }

        public Map<ResourceEntityKey, Element> getRules() {
            return rules;
        }

        @Override
        public Object getCompiledObject() {
            return getRules();
        }

        @Override
        public void setCompiledObject(Object compiledObject) {
            // Unchecked cast; the value is expected to be a map like the one getCompiledObject
            // returns.
            this.rules = (Map<ResourceEntityKey, Element>) compiledObject;
        }

        public Element getRulefile() {
            return rulefile;
        }

        public String getRuleLibraryName() {
            return ruleLibraryName;
        }

        public String getRuleLibraryTitle() {
            return ruleLibraryTitle;
        }
    }

    /**
     * Creates the provider for xArc rule resources.
     */
    public RuleSetManager() {
        super(ResourceType.XARC_RULE);
    }

    /**
     * Get the rule set cache held by the resource repository.
     * 
     * @return the rule set cache
     * @throws RuleException 
     */
    public static RuleSetCache getRuleSetCache() throws RuleException {
        try {
    		ResourceRepository commonRepository =  ResourceRepository.getRepository();
    	    // The cast relies on the repository holding, for this provider, the RuleSetCache
    	    // object that load returns.
    	    return (RuleSetCache) commonRepository.get(getRuleSetProvider());
        } catch (ResourceException resourceException) {
        	throw new RuleException(resourceException);
        }
    }

    /**
     * Get the actual, registered, instance of this provider
     * 
     * @return RuleSetManager
     */
    public static RuleSetManager getRuleSetProvider() {
        return (RuleSetManager) ResourceProvider.getResourceProvider(ResourceType.XARC_RULE);
    }
    
    /**
     * @param xarcRulesSet
     * @return the rule holders for all rules of the set
     * @throws RuleException 
     */
    public static List<RuleSetRuleHolder> getRuleSet(XArcRulesSet xarcRulesSet) throws RuleException {
        RuleSetCache ruleSetCache =  getRuleSetCache();
                 
        List<RuleSetRuleHolder> ruleSetOut = new ArrayList<>();
          RuleSetManager me = getRuleSetProvider();
          for (XArcRules xArcRulesEntry : xarcRulesSet.getXarcRules()) {
            /**
             * The rules are assembled sequentially, in order.
             */
            List<ResourceEntityKey> ruleAssemblyNames = new ArrayList<>();
            // Both names come from ancestors of the rule set and are the same for every entry of
            // the loop.
            String ruleSetName = xarcRulesSet.getParent().getId();
            String ruleSetsFileName = xarcRulesSet.getParent().getParent().getParent().getUniqueId();
            // Each entry is resolved on its own through a one-element list, so holders are
            // appended in entry order.
            ruleAssemblyNames.add(xArcRulesEntry.getRuleId());
            me.assembleRules(ruleSetCache, ruleSetOut, ruleAssemblyNames, ruleSetsFileName, ruleSetName);
            // This runs after every entry over the whole output list, so earlier holders are
            // renumbered each pass; after two entries matching 2 and 3 rules, the ids run 1 to 5.
            me.addIdentityInfo(ruleSetOut, ruleSetsFileName, ruleSetName);
          }
        return ruleSetOut;
    }

    private void assembleRules(RuleSetCache ruleSetCache, List<RuleSetRuleHolder> ruleSetOut, List<ResourceEntityKey> ruleAssemblyNames, String ruleSetsFileName, String ruleSetName) throws RuleException {
        for (ResourceEntityKey ruleName : ruleAssemblyNames) {
            getRulesFromRuleFile(ruleSetCache, ruleSetsFileName, ruleSetName, ruleName, ruleSetOut);
        }
   }

    private void addIdentityInfo(List<RuleSetRuleHolder> ruleSetOut, String ruleSetsFileName, String ruleSetName) {
        // Counting starts at 0 and is incremented before use, so the first holder gets id 1.
        int ix = 0;

        for (RuleSetRuleHolder holder : ruleSetOut) {
            holder.setRuleSetsFileName(ruleSetsFileName);
            holder.setRuleSetName(ruleSetName);
            ix++;
            holder.setRuleId(ix);
        }

    }

    private void loadRuleFile(RuleSetCache ruleSetCache, Element ruleFile, boolean firstTime, Resource resource) throws ResourceException {
        String physicalName = resource.getResourceId();
        String ruleLibraryName = ruleFile.getAttributeValue("name");
        List<Element> ruleElements = ruleFile.getChildren("rule");
        Element e;
        CompiledRuleLibraryEntity compiledRuleEntity = new CompiledRuleLibraryEntity(resource, ruleFile);
        Map<ResourceEntityKey, Element> rules = compiledRuleEntity.getRules();
        for (Element ruleEl : ruleElements) {
            // Records on each rule element, in place, the id of the resource it was read from.
            ruleEl.setAttribute("PHYSICAL_NAME", physicalName);
            String ruleName = ruleEl.getAttributeValue("name");
            ResourceEntityKey ruleKey = new ResourceEntityKey();
            ruleKey.addPart(ruleLibraryName);
            ruleKey.addPart(ruleName);
            // put returns any element already stored under the same library-and-rule key, so two
            // rules with one name in a file make the whole load throw.
            e = rules.put(ruleKey, ruleEl);
            if (e != null) {
                throw new ResourceException("RuleSetManager: " + ruleLibraryName + " contains a duplicate rule " + "name: " + ruleName);
            }
        }
        // The second key part is null so that getRulesFromRuleFile can build the same key from a
        // reference's first part.
        ResourceEntityKey ruleId = new ResourceEntityKey(ruleLibraryName, null);
        Object m = ruleSetCache.getAllRuleFiles().put(ruleId, compiledRuleEntity);
        // firstTime is true only on the first load; on later loads a second file with the same
        // library name silently replaces the earlier one in the new cache.
        if (firstTime && m != null) {
            throw new ResourceException("RuleSetManager: the internal name ( the xxx in <rule_file name='xxx'>) "
                    + "of a rule_file must be unique across all folders. Duplicate found: " + ruleLibraryName);
        }
    }

    /**
     * Adds a holder for every rule of the rule file that matches the given rule name.
     * 
     * @param ruleSetCache The rule set cache
     * @param ruleSetsFileName The rule sets file name
     * @param ruleSetName The rule set name
     * @param fullRuleName The rule file name and rule name
     * @param ruleSetOut The collected rule holders
     * @throws RuleException 
     */
    private void getRulesFromRuleFile(RuleSetCache ruleSetCache, String ruleSetsFileName, String ruleSetName, ResourceEntityKey fullRuleName, List<RuleSetRuleHolder> ruleSetOut)
            throws RuleException {
        // Only the first part of the reference, the library name, selects the file; an unknown
        // library fails the whole rule set.
        ResourceEntityKey ruleFileName = new ResourceEntityKey(fullRuleName.getPart(0), null);
        CompiledRuleLibraryEntity compiledRuleEntity = ruleSetCache.getAllRuleFiles().get(ruleFileName);
        if (compiledRuleEntity == null) {
            throw new RuleException("RuleSetManager: no rule_file found for: " + ruleFileName + " in rule_set: " + ruleSetsFileName + "." + ruleSetName);
        }
        Map<ResourceEntityKey, Element> ruleFileElements = compiledRuleEntity.getRules();
        boolean haveRule = false;
        for (Map.Entry<ResourceEntityKey, Element> entry : ruleFileElements.entrySet()) {
            ResourceEntityKey key = entry.getKey();
            // Every entry for which fuzzyEquals holds adds a holder, so one reference can yield
            // several holders, in file order.
            if (fullRuleName.fuzzyEquals(key)) {
                Element rule = entry.getValue();
                RuleSetRuleHolder holder = new RuleSetRuleHolder(rule);
                ruleSetOut.add(holder);
                haveRule = true;
            }
        }
        // A reference that matches no rule only logs a warning, and the set is built without it.
        if (!haveRule) {
            String ruleName = fullRuleName.getPart(1);
            LOGGER.warning("RuleSetManager: no rule found for name: " + ruleName + " in rule_file: " + ruleFileName);
        }
    }

    public Object load(Resource[] resources) throws ResourceException {
        RuleSetCache ruleSetCache = new RuleSetCache();
        for (Resource resource : resources) {
            Document ruleLibraryDocument = (Document) getMetaData(resource);
            Element rootElement = ruleLibraryDocument.getRootElement();
            // Resources whose root element is not rule_file are skipped.
            if (rootElement.getName().equals(RULE_FILE_ELEMENT)) {
                applyIdAttributes(ruleLibraryDocument, resource);
                loadRuleFile(ruleSetCache, rootElement, numberOfReloads == 0, resource);
            }
        }
        // Incremented only after every resource was read, so a load that throws leaves the count,
        // and thus the duplicate check of the next load, unchanged.
        numberOfReloads++;
        return ruleSetCache;
    }

    @Override
    public ResourceSearchEntry[] getResourceSearchProviderEntries() {
        return XARCRuleSearchProvider.getResourceSearchProviderEntries();
    }

    @Override
    public Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> getCompiledResourceEntities() throws ResourceException {
        try {
        RuleSetCache cache = getRuleSetCache();
            return cache.getAllRuleFiles();

        } catch (RuleException e) {
            // Only the message of the RuleException is carried into the ResourceException.
            throw new ResourceException("RuleSetManager: " + e.getMessage());
        }
    }

}
