package com.quatator.trandef.workitemassistant;

import com.quatator.factory.GenericFactory;
import com.quatator.html.optionutils.OptionList;
import com.quatator.locale.ResourceBundleName;
import com.quatator.product.locale.IResourceBundleInfoProvider;
import com.quatator.product.locale.ResourceBundleAssistant;
import com.quatator.product.locale.ResourceBundleEntry;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceType;
import com.quatator.resource.XMLCompiledResourceEntity;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.utils.text.StringUtilities;
import com.quatator.version.VersionNumber;
import com.quatator.workitemassistant.WorkItemAssistantSection;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Provides functionality relating to available assistants in the system. The sections of an assistant
 * are read from its XML resource document.
 *
 **/
public class WorkItemAssistantProvider implements IResourceBundleInfoProvider {

    /** Parameter key used to redefine this class */
    private final static String WORKITEM_ASSISTANT_PROVIDER_CLASS_NAME = "workitem_assistant_provider_class_name";

    /** The id for the work item assistant. */
    private String workItemAssistantId;

    /** The list of sections in this assistant. */
    private List<WorkItemAssistantSection> sections = new ArrayList<>();

    /** A wrapper class for the resource bundle key. */
    private ResourceBundleName resourceBundleName;

    /** The unique key for this WorkItemAssistant resource object */
    private ResourceEntityKey resourceBundleNameKey;

    /**
     * Default constructor.
     */
    public WorkItemAssistantProvider() {
        super();
    }

    /**
     * @param workItemAssistantId
     *            the id for this work item assistant.
     */
    public WorkItemAssistantProvider(String workItemAssistantId) {
        super();
        this.workItemAssistantId = workItemAssistantId;
    }

    /**
     * Initialize this object with respect to the {@link Transaction} and a resource object.
     *
     * @param transaction
     *            a transaction for which this assistant is being used.
     * @param compiledEntity
     *            this provider's XMLCompiledResourceEntity object. This object contains a JDOM Document whose
     *            section elements are read.
     */
    public void init(Transaction transaction, XMLCompiledResourceEntity compiledEntity) {

        Document document = compiledEntity.getDocument();

        Element rootElement = document.getRootElement();

        // loop though all section nodes.
        List<Element> sectionEntries = rootElement.getChildren("section");

        for (Element sectionEntry : sectionEntries) {

            WorkItemAssistantSection workSection = new WorkItemAssistantSection();

            workSection.setType(sectionEntry.getAttributeValue("type"));

            workSection.setLabel(sectionEntry.getAttributeValue("label"));

            workSection.setId(sectionEntry.getAttributeValue("id"));

            // set resource bundle into the section.
            workSection.setResourceBundleName(getResourceBundleName());

            if ("fileAttachments".equals(workSection.getType())) {

                List<Element> listEntries = sectionEntry.getChildren("codeListRef");

                setCodeList(transaction, listEntries, workSection);
            }

            // load roles
            List<Element> roleEntries = sectionEntry.getChildren("role");

            for (Element roleEntry : roleEntries) {
                workSection.addRole(roleEntry.getText());
            }

            sections.add(workSection);

        }

    }

    private void setCodeList(Transaction transaction, List<Element> listEntries, WorkItemAssistantSection workSection) {

        // an attachment type section
        // set option list key

        for (Element listEntry : listEntries) {
            String codeListSource = listEntry.getAttributeValue("source");

            String codeListTarget = listEntry.getAttributeValue("target");

            String codeListReader = listEntry.getAttributeValue("reader");

            if (StringUtilities.isEmpty(codeListReader)) {
                codeListReader = "xmlreader";
            }

            VersionNumber version = transaction.getVersionForResource(codeListSource);

            OptionList.Key key = new OptionList.Key(codeListReader, codeListSource, codeListTarget, version);

            workSection.addOptionListKey(key);
        }

    }

    /**
     * Gets the sections for this assistant.
     *
     * @return a list of sections.
     */
    public List<WorkItemAssistantSection> getSections() {
        return sections;
    }

    /**
     * Gets the idfor this work item assistant.
     *
     * @return the id.
     */
    public String getWorkItemAssistantId() {
        return workItemAssistantId;
    }

    /**
     * Sets the id for this work item assistant.
     *
     * @param workItemAssistantId
     *            the id for this work item assistant.
     */
    public void setWorkItemAssistantId(String workItemAssistantId) {
        this.workItemAssistantId = workItemAssistantId;
    }

    /**
     * Gets a list of those assistant section that the user has permission to view
     * (based on the roles configured for each section; sections without roles are always included).
     *
     * @param securityProfile
     *            user's security profile
     * @return the sections the user may view.
     */
    public List<WorkItemAssistantSection> getAuthorizedSections(ISecurityProfile securityProfile) {

        List<WorkItemAssistantSection> permissibleSections = new ArrayList<>();

        for (WorkItemAssistantSection section : sections) {

            Set<String> roles = section.getRoles();

            if (!roles.isEmpty()) {

                if (!userInRole(securityProfile, roles)) {
                    continue;
                }

            }

            permissibleSections.add(section);

        }

        return permissibleSections;

    }

    /**
     * Verifies that the user belongs to at least one of the roles to which we are interested.
     *
     * @param securityProfile
     *            user's security profile
     * @param roles
     *            a set of names of available transaction roles
     * @return true if the user is in at least one role.
     */
    private boolean userInRole(ISecurityProfile securityProfile, Set<String> roles) {

        for (String id : roles) {
            if (securityProfile.getRoles().isUserInRole(securityProfile.getSubject().getPrincipal(), id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check whether any of the roles associated with this section is present for the specified user.
     *
     * @param user
     *            an current on-line user.
     * @param sectionId
     *            id of section to check
     * @return True if the user is in a role that has access to the section
     * @throws com.quatator.security.exception.SecurityException
     *             for security failures
     */
    public boolean isAuthorizedSectionsForUser(ISubject user, String sectionId) throws com.quatator.security.exception.SecurityException {

        WorkItemAssistantSection theSection = null;

        for (WorkItemAssistantSection section : sections) {
            if (section.getId().equals(sectionId)) {
                theSection = section;
                break;
            }
        }

        if (theSection == null) {
            return false;
        }

        final ISecurityProvider securityProvider = SecurityProfileManager.get().getSecurityProvider();
        final Set<String> roles = theSection.getRoles();

        if (roles.isEmpty()) {
            return true;
        }

        for (String roleName : roles) {

            IRoles groupRoles = securityProvider.getRoles(user.getId());

            if (groupRoles.isUserInRole(user.getPrincipal(), roleName)) {
                return true;
            }

        }

        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quatator.product.locale.IResourceBundleInfoProvider#getEntries()
     */
    @Override
    public List<ResourceBundleEntry> getEntries() {

        List<ResourceBundleEntry> entries = new LinkedList<>();

        for (WorkItemAssistantSection section : sections) {
            entries.add(new ResourceBundleEntry(section.getLabelEntryKey(), section.getLabel(), this));
        }

        return entries;

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quatator.product.locale.IResourceBundleInfoProvider#getResourceBundleName()
     */
    @Override
    public ResourceBundleName getResourceBundleName() {

        if (resourceBundleName == null) {
            ResourceBundleAssistant rbp = ResourceBundleAssistant.getInstance();

            resourceBundleNameKey = getResourceBundleNameKey();

            resourceBundleName = rbp.register(resourceBundleNameKey);
        }

        return resourceBundleName;

    }


    /*
     * (non-Javadoc)
     *
     * @see com.quatator.product.locale.IResourceBundleInfoProvider#getResourceBundleNameKey()
     */
    @Override
    public ResourceEntityKey getResourceBundleNameKey() {

        if (resourceBundleNameKey == null) {
            ResourceBundleAssistant rbp = ResourceBundleAssistant.getInstance();
            resourceBundleNameKey = rbp.createResourceBundleNameKey(ResourceType.WORK_ITEM_ASSISTANT, workItemAssistantId);
        }

        return resourceBundleNameKey;
    }

    /**
     * Gets the work item assistant section. Makes a shallow copy so the original
     * section is not mutated.
     *
     * @param id
     *            the section id.
     * @return the section.
     */
    public WorkItemAssistantSection getSection(String id) {

        WorkItemAssistantSection workItemAssistantSection = null;

        for (WorkItemAssistantSection section : sections) {

            if (section.getId().equals(id)) {

                workItemAssistantSection = section;

                workItemAssistantSection = new WorkItemAssistantSection();
                workItemAssistantSection.setId(section.getId());
                workItemAssistantSection.setLabel(section.getLabel());
                workItemAssistantSection.setResourceBundleName(section.getResourceBundleName());
                workItemAssistantSection.setType(section.getType());
                workItemAssistantSection.setOptionListKeys(section.getOptionListKeys());
                workItemAssistantSection.setRoles(section.getRoles());

                return workItemAssistantSection;
            }

        }

        return null;
    }

    /**
     * Creates a work item assistant provider for the provide id and returns this. The implementation class is
     * obtained through the key "workitem_assistant_provider_class_name", defaulting to this class.
     *
     * @param workItemAssistantId
     *            the work item assistant id.
     * @return the work item assistant provider.
     * @throws APException
     *             if an error occurs while creating the work item assistant.
     */
    public static WorkItemAssistantProvider creatWorkItemAssistantProvider(String workItemAssistantId) throws APException {

        WorkItemAssistantProvider provider = (WorkItemAssistantProvider) GenericFactory.create(WORKITEM_ASSISTANT_PROVIDER_CLASS_NAME, // key
                "com.quatator.trandef.workitemassistant.WorkItemAssistantProvider");

        provider.setWorkItemAssistantId(workItemAssistantId);

        return provider;

    }

}
