package com.quatator.workitem.impl;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.IResourceProvider;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.resource.XMLCompiledResourceEntity;
import com.quatator.utils.text.StringUtilities;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This is a helper class that has logic that determines what fields are deemed sensitive. Sensitive fields are to be encrypted
 * when persisted. Sensitive field identification is based on identifying which XPaths are deemed sensitive via
 * {@link APDataCollection#shouldFieldEncrypted(ElementPathExpression)}.  The result of this class is a singleton that exposes an
 * unmodifiable set of all sensitive fields.
 */
public final class SensitiveFieldsStore {
    /**
     * for posterity
     */
    private static final Logger LOGGER = LoggingManager.getLogger(SensitiveFieldsStore.class.getPackage().getName());

    /**
     * Singleton to leverage south of this class
     */
    private static final SensitiveFieldsStore SINGLETON = new SensitiveFieldsStore();

    /**
     * Fetches the singleton instance of this class
     *
     * @return the singleton instance
     */
    public static SensitiveFieldsStore get() {
        // The singleton is built eagerly during class initialization. If the map resources cannot
        // be read, the IllegalStateException surfaces as ExceptionInInitializerError, and later
        // uses of the class fail with NoClassDefFoundError.
        return SINGLETON;
    }

    /**
     * The set of all sensitive fields
     */
    private final Set<String> sensitiveFields;

    /**
     * Instantiates a new instance of this class
     */
    private SensitiveFieldsStore() {
        // Only resources of type ACORD_TO_WORKITEM_MAP are scanned for sensitive fields.
        final IResourceProvider provider = ResourceProvider
                .getResourceProvider(ResourceType.ACORD_TO_WORKITEM_MAP);
        try {
            final Map<ResourceEntityKey, XMLCompiledResourceEntity> map = provider.getCompiledResourceEntities();
            final Collection<XMLCompiledResourceEntity> acordToWorkItemMaps = map.values();
            // Properties from all maps are merged. A property marked sensitive in any map counts
            // as sensitive everywhere.
            this.sensitiveFields = discoverSensitiveFields(acordToWorkItemMaps);
            LOGGER.info(String.format(
                    "Application has deemed the following fields as sensitive and will be encrypted when persisted. %s",
                    sensitiveFields));
        } catch (ResourceException e) {
            throw new IllegalStateException("Unable to access acord to work item map resource repository", e);
        }
    }

    /**
     * Identifies a set of properties that are associated with sensitive work item fields. Identification occurs by
     * parsing all mapping files that are known to declaratively assign a row in the database to a field in an ACORD
     * document. The named property (e.g. firstName, address.addr1Line, etc.) is used to indicate which field is to be
     * encrypted when the database is being updated.
     *
     * @param acordToWorkItemMaps The set of all map entries that read/write the work item tabular structure
     * @return a set of all sensitive work item fields that appear in the work item.
     */
    private static Set<String> discoverSensitiveFields(Collection<XMLCompiledResourceEntity> acordToWorkItemMaps) {
        Set<String> encryptedFields = new HashSet<>();
        for (XMLCompiledResourceEntity compiledResourceEntity : acordToWorkItemMaps) {
            Document acordToWorkItemMap = compiledResourceEntity.getDocument();
            Element rootElement = acordToWorkItemMap.getRootElement();
            // With JDOM, getChildren by name alone matches only mapEntry elements in no namespace.
            // The child lookups below use the entry's own namespace.
            List<Element> mapEntries = rootElement.getChildren("mapEntry");
            for (Element mapEntry : mapEntries) {
                Element xPathElement = mapEntry.getChild("xpath", mapEntry.getNamespace());
                Element workItemPropertyElement = mapEntry.getChild("workitemproperty", mapEntry.getNamespace());
                // Entries without both an xpath and a workitemproperty cannot name a sensitive
                // property, so they are skipped.
                if (xPathElement == null || workItemPropertyElement == null) {
                    continue;
                }
                // An absent or empty viewId counts as no view.
                boolean hasView = !StringUtilities.isEmpty(
                        xPathElement.getAttributeValue("viewId", xPathElement.getNamespace()));
                // we do not care about view properties
                if (hasView) {
                    continue;
                }
                // The trimmed text is used, so surrounding whitespace in the map does not change
                // which XPath is checked.
                String xPath = xPathElement.getTextTrim();
                ElementPathExpression xPathElementPath = new ElementPathExpression(xPath);
                if (APDataCollection.shouldFieldEncrypted(xPathElementPath)) {
                    // The property name is trimmed too. A property listed by several entries is
                    // stored once.
                    String workItemPropertyId = workItemPropertyElement.getTextTrim();
                    encryptedFields.add(workItemPropertyId);
                }
            }
        }
        // The set cannot be modified. With no maps or no encrypted XPaths it is empty, and nothing
        // is reported as sensitive.
        return Collections.unmodifiableSet(encryptedFields);
    }

    /**
     * Test to see if a property within the work item is deemed to be sensitive
     *
     * @param workItemPropertyName the work item property to interrogate
     * @return {@code true} if the property is sensitive, {@code false} if the property is not sensitive
     */
    public boolean isSensitive(String workItemPropertyName) {
        // Matching is exact and case-sensitive. A null name is never sensitive.
        return sensitiveFields.contains(workItemPropertyName);
    }
}
