/*
 * Serves the work item assistant: it reads a work item's comments, file attachments and active
 * users, and it adds, renames and deletes comments and attachments, writing audit events for
 * deletions. getWorkitemAssistant builds the full view. It lists the sections the security profile
 * may see, then fillCommentSections and fillFileAttachmentSections turn sections that have entries
 * into populated sections and remove them from that list. Empty sections are made for what is
 * left. Methods that take a DatabaseResourceAgent work on the caller's connection and never
 * commit. The others open their own agent, commit on success and close it in finally. File type
 * option lists are merged and cached per class and transaction.
 */
package com.quatator.workitemassistant;

import com.quatator.api.workitemassistant.pojo.ActiveUserEntry;
import com.quatator.api.workitemassistant.pojo.ActiveUserSection;
import com.quatator.api.workitemassistant.pojo.CommentEntry;
import com.quatator.api.workitemassistant.pojo.CommentSection;
import com.quatator.api.workitemassistant.pojo.FileAttachmentEntry;
import com.quatator.api.workitemassistant.pojo.FileAttachmentSection;
import com.quatator.api.workitemassistant.pojo.FileType;
import com.quatator.api.workitemassistant.pojo.WorkitemAssistantData;
import com.quatator.audit.AuditLink;
import com.quatator.audit.core.AuditManager;
import com.quatator.audit.core.events.AuditMiscEvent;
import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.customlists.ICustomListBuilder;
import com.quatator.customlists.OptionListCache;
import com.quatator.customlists.OptionListCacheManager;
import com.quatator.data.DataManager;
import com.quatator.database.DatabaseKey;
import com.quatator.database.locking.RecordLock;
import com.quatator.database.locking.RecordLockManager;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.web.APDOMDBManager;
import com.quatator.dynamiclists.DynamicListProvider;
import com.quatator.email.IEmailProvider;
import com.quatator.email.factory.EmailFactory;
import com.quatator.email.impl.EmailProvider;
import com.quatator.factory.GenericFactory;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.id.Id;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.product.locale.ResourceBundleAssistant;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.shared.APException;
import com.quatator.trandef.Transaction;
import com.quatator.trandef.TransactionDefinitionManager;
import com.quatator.trandef.workitemassistant.WorkItemAssistantProvider;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.webshared.ControlData;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItem;
import com.quatator.workitem.model.IWorkItemManager;
import com.quatator.workitem.model.WorkItemType;
import com.quatator.workitemassistant.comments.CommentsManager;
import com.quatator.workitemassistant.fileattachment.FileAttachmentManagerFactory;
import com.quatator.workitemassistant.fileattachment.IFileAttachmentManager;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has no instance fields, only constants, so any instance behaves like any other;
 * getWorkitemAssistantOperationProvider is the factory entry point.
 */
public class WorkitemAssistantOperationProvider implements IWorkitemAssistantOperationProvider {

    /**
     * Resource key of the localized message that most methods use when they wrap a failure;
     * listFileAttachments uses a fixed English message instead.
     */
    private static final String ERROR_RESOURCE = "workitemAssistant.retrieve.error";

    /**
     * Setting key handed to GenericFactory in getWorkitemAssistantOperationProvider, paired with
     * this class's fully qualified name.
     */
    private static final String WORKITEM_ASSISTANT_OPERATION_PROVIDER_CLASS_NAME = "workitem_assistant_operation_provider_class_name";

	@Override
	public List<FileAttachmentEntry> listFileAttachments(DatabaseResourceAgent dra, int workItemId, String transactionName)
			throws APException {

		final String funcName = "listFileAttachments";
	
		// The timer is stopped in finally, so timing is recorded whether the lookup succeeds or
		// fails.
		PerfObject perfObject = PerfObjectCollector.startNew(funcName);
		try {
			// Uses the caller's agent and connection, so the caller owns opening, committing and
			// closing.
			IFileAttachmentManager fileAttachmentDBManager = FileAttachmentManagerFactory.create(dra);
			return fileAttachmentDBManager.getWorkItemAssistants(workItemId, null, transactionName, null);
			
		}  catch (Exception apEx) {
			// Any exception, including an APException from the manager, is logged and wrapped in a
			// new APException.
			ExceptionLogger.log(apEx, this.getClass(), funcName);
			throw new APException("Failed to retrieve workItemAssistants", apEx);
		} finally {
			perfObject.stop();
		}
	}

	@Override
	public List<CommentEntry> listComments(DatabaseResourceAgent dra, int workItemId) throws APException {

		final String funcName = "listComments";

		PerfObject perfObject = PerfObjectCollector.startNew(funcName);
		try {
			// Passes null for the three filters after the work item id, in contrast to
			// listFileAttachments, which also passes the transaction name.
			CommentsManager workItemAssistantManager = new CommentsManager(dra);
			return workItemAssistantManager.getWorkItemAssistants(workItemId, null, null, null);
		}  catch (Exception apEx) {
			ExceptionLogger.log(apEx, this.getClass(), funcName);
			// The message is looked up in the HTML-encoded work item assistant bundle, so it can
			// be placed into a page as it is.
			final IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.WORKITEM_ASSISTANT_BUNDLE);
			throw new APException(rb.getString(ERROR_RESOURCE), apEx);
		} finally {
			perfObject.stop();
		}

	}

	
	@Override
	public List<ActiveUserEntry> getActiveUsers(DatabaseResourceAgent dra, int workItemId)
			throws APException {
		// The result holds one entry per distinct lock owner, in the order the locks are returned;
		// no locks give an empty list.
		List<ActiveUserEntry> activeUsers = new ArrayList<ActiveUserEntry>();
		// Reads the tracker records kept against the work item's key; the first argument is the
		// setting name the lock manager is built with.
		RecordLockManager recordLockManager = new RecordLockManager("work_item_record_lock_time_in_seconds", dra);
		List<RecordLock> recordLocks = recordLockManager.getTrackerRecords(new DatabaseKey(workItemId));
		Set<Id> uqinueUsers = new HashSet<Id>() ;
		// Owners A, B, A give two entries: the second lock of A is skipped, so the user name of
		// A's first lock is the one shown.
		for (RecordLock recordLock : recordLocks) {
			if (!uqinueUsers.contains(recordLock.getOwner())) {
				uqinueUsers.add(recordLock.getOwner());
				ActiveUserEntry entry = new ActiveUserEntry();
				entry.setActiveUser(recordLock.getUserName());
				activeUsers.add(entry);
			}
		}

		return activeUsers;
	}

	@Override
	public WorkitemAssistantData getWorkitemAssistant(int workItemId, String transactionName, ISecurityProfile securityProfile)
			throws APException {
		// The agent is tied to this object as owner, and finally closes it with the same owner;
		// nothing is committed, because this path only reads.
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		WorkitemAssistantData data = new WorkitemAssistantData();
		try {

			dra.getConnection(false);
			// The data manager is created before the provider is checked, so the work item data is
			// read even for a transaction without an assistant provider.
			Transaction transaction = TransactionDefinitionManager.getTransaction(transactionName);
			WorkItemAssistantProvider workItemAssistantProvider = transaction.getWorkItemAssistantProvider();
			DataManager dataManager = createDataManager(dra, workItemId, transaction);
			if (workItemAssistantProvider == null) {
				throw new APException("Workitem assistant not supported for this transaction");
			}
			// This list is changed in place: the two fill calls below remove each section that
			// already has entries, so it must support Iterator.remove.
			List<WorkItemAssistantSection> permittedSections = workItemAssistantProvider.getAuthorizedSections(securityProfile);
			// Comments are grouped before attachments, so a section id that matches comments is
			// removed first and is never considered for attachments.
			List<CommentEntry> comments = listComments(dra, workItemId);
			List<CommentSection> commentSections = fillCommentSections(dataManager, comments, permittedSections);
			List<FileAttachmentEntry> fileAttachments = listFileAttachments(dra, workItemId, transactionName);
			List<FileAttachmentSection> fileSections = fillFileAttachmentSections(dataManager, fileAttachments, permittedSections);
			// Only sections with no entries remain here, and each gets an empty section chosen by
			// a case-insensitive match on its type. Active users are loaded live whenever such a
			// section is permitted.
			for (WorkItemAssistantSection permittedSection : permittedSections) {
				if ("activeUsers".equalsIgnoreCase(permittedSection.getType())) {
					ActiveUserSection section = new ActiveUserSection(permittedSection.getId(), permittedSection.getType(),
							permittedSection.getLabel());
					section.setSectionEntries(getActiveUsers(dra, workItemId));
					data.setActiveusers(section);
				}

				if ("comments".equalsIgnoreCase(permittedSection.getType())) {
					CommentSection section = new CommentSection(permittedSection.getId(), permittedSection.getType(), permittedSection.getLabel());
					commentSections.add(section);
				}
				if ("fileAttachments".equalsIgnoreCase(permittedSection.getType())) {
					FileAttachmentSection section = new FileAttachmentSection(permittedSection.getId(), permittedSection.getLabel());
					fileSections.add(section);
					// Empty attachment sections still get their file type options, so the page can
					// offer the types for a first upload.
					OptionList options = getFileTypes(permittedSection.getOptionListKeys(), dataManager);
					addFileTypes(section, options);	
				}

			}
			// Runs after the loop so every attachment section already has its file types; each
			// entry then gets its display text.
			fillFileTypeDetails(fileSections);
			// Only comment sections are sorted, by CommentSection's own ordering. Attachment
			// sections keep their build order: sections with entries first, in permitted order,
			// then the empty ones.
			Collections.sort(commentSections);
			data.setComments(commentSections);
			data.setFileattachments(fileSections);

		} catch (SQLException e) {
			// Only SQLException is translated here; an APException from any step, such as the
			// unsupported transaction, propagates unchanged.
			ExceptionLogger.log(e, this.getClass(), "getWorkitemAssistant");
			final IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.WORKITEM_ASSISTANT_BUNDLE);
			throw new APException(rb.getString(ERROR_RESOURCE), e);
		} finally {
			dra.closeDatabaseResources(this);
		}
		return data;
	}

	protected DataManager createDataManager(DatabaseResourceAgent dra, int workItemId, Transaction transaction) throws APException, SQLException {
    	// Loads the work item's data collection on the agent's connection. Its name becomes the
    	// control data's default collection, and the transaction is set because getFileTypes later
    	// reads its id from this control data.
    	APDOMDBManager mgr = new APDOMDBManager(dra.getConnection(false));
    	APDataCollection apData = mgr.get(workItemId);
		ControlData controlData = new ControlData();
		controlData.put("DEFAULT_DATA_COLLECTION", apData.getName());
		controlData.setTransaction(transaction);
		// The data manager is built with only control data; the loaded collection is then attached
		// to its processor so list builders can read the work item's values.
		DataManager dataManager = new DataManager(null, controlData, null, null);
		dataManager.getDataCollectionProcessor().setAPDataCollection(apData);
		return dataManager;
	}
	
	private void fillFileTypeDetails(List<FileAttachmentSection> fileSections) {
		for (FileAttachmentSection section : fileSections) {
			// Sections without file types or without entries are skipped, so empty sections built
			// in getWorkitemAssistant pass through untouched when their entries are null.
			if (section.getFileTypes() != null && section.getSectionEntries() != null) {
				for (FileAttachmentEntry entry : section.getSectionEntries()) {
					fileFileType(section, entry);
				}
			}
		}

	}

	/**
	 * Sets the entry's file type display text from the matching file type of the section,
	 * falling back to "ACORD Form" when none matches.
	 */
	private void fileFileType(FileAttachmentSection section, FileAttachmentEntry entry) {
		for (FileType fileType : section.getFileTypes()) {
			if (fileType.getValue().equals(entry.getFileType())) {
				entry.setFileTypeDisplay(fileType.getDisplayText());
				return;
			}
		}
		entry.setFileTypeDisplay("ACORD Form");
	}

	protected List<CommentSection> fillCommentSections(DataManager dataManager, List<CommentEntry> assistants, List<WorkItemAssistantSection> permittedSections) throws APException {
		// Groups entries by section id in one pass, keeping each section's entries in the order
		// they were listed.
		Map<String, List<CommentEntry>> section2WorkItemAssistants = new HashMap<String, List<CommentEntry>>();
		for (CommentEntry comment : assistants) {
			List<CommentEntry> entries = section2WorkItemAssistants.get(comment.getSectionId());
			if (null == entries) {
				entries = new ArrayList<CommentEntry>();
				section2WorkItemAssistants.put(comment.getSectionId(), entries);

			}
			entries.add(comment);
		}

		List<CommentSection> sections = new ArrayList<CommentSection>();
		// Only permitted sections that have at least one entry become output sections. Entries
		// whose section id matches no permitted section are dropped. With comments in s1, s2, s1
		// and permitted [s1, s3], the result is one section s1 with two comments and permitted
		// becomes [s3].
		for (Iterator<WorkItemAssistantSection> itSection = permittedSections.iterator(); itSection.hasNext();) {
			WorkItemAssistantSection theSection = itSection.next();
			List<CommentEntry> entries = section2WorkItemAssistants.get(theSection.getId());
			if (entries != null) {

				CommentSection section = new CommentSection(theSection.getId(), theSection.getType(), theSection.getLabel());
				section.setSectionEntries(entries);
				sections.add(section);
				// Removing the matched section keeps getWorkitemAssistant from creating a second,
				// empty section for the same id.
				itSection.remove();
			}
		}
		return sections;
	}

	protected List<FileAttachmentSection> fillFileAttachmentSections(DataManager dataManager, List<FileAttachmentEntry> assistants, List<WorkItemAssistantSection> permittedSections) throws APException {
		// Same grouping as fillCommentSections, keyed by each attachment's section id.
		Map<String, List<FileAttachmentEntry>> section2WorkItemAssistants = new HashMap<String, List<FileAttachmentEntry>>();
		for (FileAttachmentEntry attachment : assistants) {
			List<FileAttachmentEntry> entries = section2WorkItemAssistants.get(attachment.getSectionId());
			if (null == entries) {
				entries = new ArrayList<FileAttachmentEntry>();
				section2WorkItemAssistants.put(attachment.getSectionId(), entries);
			}
			entries.add(attachment);
		}

		List<FileAttachmentSection> sections = new ArrayList<FileAttachmentSection>();
		for (Iterator<WorkItemAssistantSection> itSection = permittedSections.iterator(); itSection.hasNext();) {
			WorkItemAssistantSection theSection = itSection.next();
			List<FileAttachmentEntry> entries = section2WorkItemAssistants.get(theSection.getId());
			if (entries != null) {

				FileAttachmentSection section = new FileAttachmentSection(theSection.getId(), theSection.getLabel());
				section.setSectionEntries(entries);
				sections.add(section);
				// Sections with entries get their file type options here; the empty ones get them
				// in getWorkitemAssistant, so both paths end with file types set.
				OptionList options = getFileTypes(theSection.getOptionListKeys(), dataManager);
				addFileTypes(section, options);
				itSection.remove();

			}
		}
		return sections;
	}

	private void addFileTypes(FileAttachmentSection section, OptionList options) {
		List<FileType> fileTypes = new ArrayList<FileType>();
		// Copies each option's title, display text, value and selected flag into a FileType and
		// replaces the section's list; options must not be null.
		for (Iterator<OptionEntry> it = options.iterator(); it.hasNext();) {
			OptionEntry entry = it.next();
			FileType fileType = new FileType(entry.getTitle(), entry.getDisplayText(), entry.getValue(), entry.isSelected());
			fileTypes.add(fileType);
		}
		section.setFileTypes(fileTypes);
	}

	/**
	 * Opens its own connection and commits only after the insert and its e-mail notice succeed.
	 * The entry is stamped with the profile's login id and full name.
	 */
	@Override
	public void addComment(int workItemId, String pageId, String sectionId, String commentText, String transactionName, ISecurityProfile securityProfile) throws APException {
		final String funcName = "addComment";
		PerfObject perfObject = PerfObjectCollector.startNew(funcName);
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		try {
			// The login id and full name are read before the connection is opened, so a profile
			// without a subject fails before any database work.
			String userId = securityProfile.getSubject().getLoginId();
			String userName = securityProfile.getSubject().getUserInfo().getFullName();
			dra.getConnection(false);
			CommentsManager workItemAssistantManager = new CommentsManager(dra);
			CommentEntry comment = new CommentEntry();
			comment.setEnteredBy(userId);
			comment.setEnteredByName(userName);
			comment.setPageId(pageId);
			comment.setSectionId(sectionId);
			comment.setWorkItemId(workItemId);
			comment.setComment(commentText);
			workItemAssistantManager.addComment(comment);

			// Notify about the added comment, as an added attachment is notified
			IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
			IWorkItem workItem = workItemManager.read(dra.getConnection(false), new Id(workItemId), securityProfile);
			IEmailProvider emailProvider = EmailFactory.get().createEmailProvider();
			// Only the concrete EmailProvider is initialized with the profile; other providers are
			// used as created.
			if (emailProvider instanceof EmailProvider) {
				((EmailProvider) emailProvider).initialize(securityProfile);
			}
			emailProvider.sendAddCommentMessage(workItem, TransactionDefinitionManager.getTransaction(transactionName), sectionId);

			dra.commit(this);
		} catch (Exception apEx) {
			ExceptionLogger.log(apEx, this.getClass(), funcName);
			final IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.WORKITEM_ASSISTANT_BUNDLE);
			throw new APException(rb.getString(ERROR_RESOURCE), apEx);
		} finally {
			dra.closeDatabaseResources(this);
			perfObject.stop();
		}
	}

	@Override
	public void saveFileAttchment(DatabaseResourceAgent dra, FileAttachmentEntry fileAttachmentEntry, InputStream fileInput) throws APException {
		// Uses the caller's agent and stores the stream's content through the attachment manager;
		// committing and closing are left to the caller.
		final String funcName = "saveFileAttchment";

		PerfObject perfObject = PerfObjectCollector.startNew(funcName);
		try {

			IFileAttachmentManager fileAttachmentDBManager = FileAttachmentManagerFactory.create(dra);
			fileAttachmentDBManager.saveAttachment(fileAttachmentEntry, fileInput);
		} catch (Exception apEx) {
			ExceptionLogger.log(apEx, this.getClass(), funcName);
			final IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.WORKITEM_ASSISTANT_BUNDLE);
			throw new APException(rb.getString(ERROR_RESOURCE), apEx);
		} finally {
			perfObject.stop();

		}
	}

	@Override
	public void saveFileAttchment(DatabaseResourceAgent dra, FileAttachmentEntry fileAttachmentEntry, String filePath) throws APException {
		final String funcName = "saveFileAttchment";

		PerfObject perfObject = PerfObjectCollector.startNew(funcName);
		try {
			IFileAttachmentManager fileAttachmentDBManager = FileAttachmentManagerFactory.create(dra);
			// Unlike the stream overload, the manager is given a file path to insert from; the
			// caller still owns the transaction.
			fileAttachmentDBManager.insertFileAttachment(fileAttachmentEntry, filePath);
			
		} catch (Exception apEx) {
			ExceptionLogger.log(apEx, this.getClass(), funcName);
			final IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.WORKITEM_ASSISTANT_BUNDLE);
			throw new APException(rb.getString(ERROR_RESOURCE), apEx);
		} finally {
			perfObject.stop();

		}
	}

	/* (non-Javadoc)
	 * @see com.quatator.workitemassistant.IWorkitemAssistantOperationProvider#deleteFileAttachment(int, com.quatator.security.profile.ISecurityProfile)
	 */
	@Override
	public void deleteFileAttachment(int fileAttachmentId, ISecurityProfile securityProfile) throws APException {
		final String funcName = "deleteFileAttachment";
		PerfObject perfObject = PerfObjectCollector.startNew(funcName);
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		try {
			dra.getConnection(false);
			IFileAttachmentManager fileAttachmentDBManager = FileAttachmentManagerFactory.create(dra);
			// The entry is read before deletion because its file name, type and work item id are
			// needed for the audit description. A missing entry makes entry.getFileName throw
			// NullPointerException, which is wrapped like any other failure.
			FileAttachmentEntry entry = fileAttachmentDBManager.getFileAttachmentEntry(fileAttachmentId);
			String description = "Workitem assistant file deleted. File name: "+ entry.getFileName()+" file type:" +entry.getFileType();
			// The audit event is persisted before the delete on the same connection, and one
			// commit covers both.
			auditFileDeletion(dra, securityProfile, new Id(entry.getWorkItemId()), description);
			fileAttachmentDBManager.deleteFileAttachment(fileAttachmentId);
			dra.commit(this);
		} catch (Exception apEx) {
			ExceptionLogger.log(apEx, this.getClass(), funcName);
			final IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.WORKITEM_ASSISTANT_BUNDLE);
			throw new APException(rb.getString(ERROR_RESOURCE), apEx);
		} finally {
			dra.closeDatabaseResources(this);
			perfObject.stop();
		}

	}

	/* (non-Javadoc)
	 * @see com.quatator.workitemassistant.IWorkitemAssistantOperationProvider#deleteComment(int, com.quatator.security.profile.ISecurityProfile)
	 */
	@Override
	public void deleteComment(int enrtyId, ISecurityProfile securityProfile) throws APException {
		final String funcName = "addComment";
		PerfObject perfObject = PerfObjectCollector.startNew(funcName);
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		try {
			dra.getConnection(false);
			CommentsManager workItemAssistantManager = new CommentsManager(dra);
			// The work item id is looked up before the row is deleted, since the audit event needs
			// it and cannot get it afterwards.
			int workItemId = workItemAssistantManager.getWorkItemId(enrtyId);
			workItemAssistantManager.deleteComment(enrtyId);
			// The audit write and the delete share one transaction; any failure skips the commit
			// below.
			auditCommentDeletion(dra, securityProfile, new Id(workItemId));
			dra.commit(this);
		} catch (Exception apEx) {
			ExceptionLogger.log(apEx, this.getClass(), funcName);
			final IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.WORKITEM_ASSISTANT_BUNDLE);
			throw new APException(rb.getString(ERROR_RESOURCE), apEx);
		} finally {
			dra.closeDatabaseResources(this);
			perfObject.stop();
		}
	}

	/* (non-Javadoc)
	 * @see com.quatator.workitemassistant.IWorkitemAssistantOperationProvider#updateFilename(int, java.lang.String)
	 */
	@Override
	public void updateFilename(int entryId, String fileName)
			throws APException {
		
		final String funcName = "updateFilename";

		PerfObject perfObject = PerfObjectCollector.startNew(funcName);
		DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
		try {
			dra.getConnection(false);
			IFileAttachmentManager fileAttachmentDBManager = FileAttachmentManagerFactory.create(dra);
			// Opens its own connection and commits the rename alone; a failure is logged and
			// wrapped with the localized message.
			fileAttachmentDBManager.updateFileName(entryId, fileName);
			dra.commit(this);
		} catch (Exception apEx) {
			ExceptionLogger.log(apEx, this.getClass(), funcName);
			final IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.WORKITEM_ASSISTANT_BUNDLE);
			throw new APException(rb.getString(ERROR_RESOURCE), apEx);
		} finally {
			dra.closeDatabaseResources(this);
			perfObject.stop();
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.quatator.workitemassistant.IWorkitemAssistantOperationProvider#auditCommentDeletion(com.quatator.database.provider.DatabaseResourceAgent, com.quatator.security.profile.ISecurityProfile, com.quatator.id.Id)
	 */
	@Override
	public void auditCommentDeletion(DatabaseResourceAgent dra, ISecurityProfile securityProfile, Id workItemId) throws APException {
		// The event records who deleted and, when the profile has a primary user group for its
		// principal, that group's id and name. It is persisted on the caller's connection, and the
		// caller commits.
		BaseAuditEvent auditEvent = AuditManager.getAuditEventFactory().createEvent("DELETE_COMMENT", null, workItemId);
		auditEvent.setCreatedBy(securityProfile.getSubject().getId().toString());
		IUserGroups userGroups = securityProfile.getUserGroups();
		if (null != userGroups) {
			IUserGroup userGroup = userGroups.getPrimaryUserGroup(securityProfile.getSubject().getPrincipal());
			if (null != userGroup) {
				auditEvent.setGroupId(userGroup.getId());
				auditEvent.setGroupName(userGroup.getName());
			}
		}
		AuditManager auditManager = new AuditManager(dra);
		auditManager.persist(auditEvent);

	}

/* (non-Javadoc)
 * @see com.quatator.workitemassistant.IWorkitemAssistantOperationProvider#auditFileDeletion(com.quatator.database.provider.DatabaseResourceAgent, com.quatator.security.profile.ISecurityProfile, com.quatator.id.Id, java.lang.String)
 */
@Override
public void auditFileDeletion(DatabaseResourceAgent dra, ISecurityProfile securityProfile, Id workItemId, String description) throws APException {
		// The work item is read to obtain its audit link; only a SQLException from this read is
		// wrapped here.
		BaseAuditEvent auditEvent = AuditManager.getAuditEventFactory().createEvent("DELETE_ATTACHED_FILE", null, workItemId);
		IWorkItemManager workItemManager = WorkItemFactory.createWorkItemManager(WorkItemType.REGULAR_LOB_WORK_ITEM_TYPE);
		IWorkItem workItem = null;
		try {
			workItem = workItemManager.read(dra.getConnection(false), workItemId, securityProfile);
		} catch (SQLException e) {
	
			ExceptionLogger.log(e, this.getClass(), "auditFileDeletion");
			final IResourceBundle rb = ResourceBundleManager.get().getHTMLEncodedResourceBundle(ILocaleConstants.WORKITEM_ASSISTANT_BUNDLE);
			throw new APException(rb.getString(ERROR_RESOURCE), e);
		}

		AuditLink actor = securityProfile.getSubjectAuditLink();
		// Fields are filled and the event is persisted only when the factory returns an
		// AuditMiscEvent; for any other event type nothing is written.
		if (auditEvent instanceof AuditMiscEvent) {
			AuditMiscEvent miscEvent = (AuditMiscEvent) auditEvent;
			miscEvent.setActionCode("delete");
			miscEvent.setActorShortName(actor.getShortName());
			miscEvent.setActorType(actor.getType());
			miscEvent.setActorValue(actor.getKey().toString());
			// The first target is left blank and the work item's audit link, when present, goes
			// into the second target.
			miscEvent.setTargetShortName("");
			miscEvent.setTargetType("");
			miscEvent.setTargetValue("");

			if (null != workItem.getAuditLink()) {
				miscEvent.setTargetShortName2(workItem.getAuditLink().getShortName());
				miscEvent.setTargetType2(workItem.getAuditLink().getType());
				miscEvent.setTargetValue2(workItem.getAuditLink().getKey().toString());
			}

			// A null description leaves the event's description unset rather than storing null.
			if (null != description) {
				miscEvent.setDecription(description);
			}

			miscEvent.setWorkItemId(workItem.getWorkItemId());
			miscEvent.setCreatedBy(securityProfile.getSubject().getId().toString());
			IUserGroups userGrps = securityProfile.getUserGroups();
			if (null != userGrps) {
				IUserGroup grp = userGrps.getPrimaryUserGroup(securityProfile.getSubject().getPrincipal());
				if (null != grp) {
					miscEvent.setGroupId(grp.getId());
					miscEvent.setGroupName(grp.getName());
				}
			}
			AuditManager auditManager = new AuditManager(dra);
			auditManager.persist(auditEvent);
		}

		
	}
	public static IWorkitemAssistantOperationProvider getWorkitemAssistantOperationProvider() throws APException {
		// The result is cast to the interface, so a configured class must implement
		// IWorkitemAssistantOperationProvider or the cast throws ClassCastException.
		return (IWorkitemAssistantOperationProvider) GenericFactory.create(WORKITEM_ASSISTANT_OPERATION_PROVIDER_CLASS_NAME, "com.quatator.workitemassistant.WorkitemAssistantOperationProvider");
	}
	
	
	/* (non-Javadoc)
	 * @see com.quatator.workitemassistant.IWorkitemAssistantOperationProvider#getFileTypes(java.util.List, com.quatator.data.DataManager)
	 */
	@Override
	public OptionList getFileTypes(List<OptionList.Key> keys, DataManager dataMgr) throws APException {
		String transactionId =dataMgr.getControlData().getTransaction().getId();
		// The cache is per provider class and transaction id, and the cache key is built from the
		// keys argument, so each distinct set of option list keys gets its own merged list. The
		// returned list is the cached instance itself.
		OptionListCache optionListCache = OptionListCacheManager.getInstance().getOptionListCache(this.getClass().getName()+transactionId);	
		// The key text comes from the list's toString, so the same keys in a different order make
		// a separate cache entry.
		OptionListCache.Key cacheKey = new OptionListCache.Key("all" + String.valueOf(keys));		
		OptionList fileTypeList =optionListCache.get(cacheKey);		
		if (fileTypeList != null) {
			return fileTypeList;
		}

		// On a cache miss, the lists for each key are appended in key order; duplicate options
		// across lists are kept.
		fileTypeList = new OptionList();
		Iterator<OptionList.Key> keyListIterator = keys.iterator();
		while(keyListIterator.hasNext()){
			OptionList.Key key = keyListIterator.next();
			OptionList list = getOptionsList(key, dataMgr);
			if(!list.isEmpty())
				fileTypeList.addAll(list);
		}
		// A merged list stands for several keys, so its own key is cleared; an empty keys list
		// leaves a new empty list with its default key, and that empty list is cached.
		if(!keys.isEmpty()){
			fileTypeList.setKey(null);
		}
		optionListCache.put(cacheKey, fileTypeList);	
		return fileTypeList;
	}
	
	
	/**
	 * @param listKey key of the option list to build
	 * @param dataMgr data manager used by dynamic and custom list builders
	 * @return the options of the list
	 */
	protected OptionList getOptionsList(OptionList.Key listKey, DataManager dataMgr) throws APException {
		
		OptionList theList = new OptionList();
		OptionList.Key key = listKey;
			// Three sources are checked in order: a dynamic reader is generated from the data
			// manager, a custom reader is built by a class named in the key, and anything else
			// comes from the static options map.
			if (key.isDynamicReader()) {
				theList = DynamicListProvider.generate(dataMgr, key, null,theList);
			} else if (key.isCustomReader()) {
				try {
					// The class named by the key's source is loaded and created through its
					// no-argument constructor, and must implement ICustomListBuilder; any failure
					// becomes an APException carrying only the message.
					Class<?> object = Class.forName(key.getSource());
					ICustomListBuilder  customlistBuilder= (ICustomListBuilder) object.newInstance();
					return customlistBuilder.generate(dataMgr, key,theList);
				} catch (Exception ex) {
					ExceptionLogger.log(ex, WorkItemAssistantProvider.class, "generate");
					throw new APException(ex.getMessage());
				}

			} else {
				OptionList xmlOptionList = OptionsMap.getOptionsMap(key).get(key);
				// When locale aware, each entry is copied into a new OptionEntry that refers back
				// to the source list instead of adding the shared entries themselves.
				if (ResourceBundleAssistant.isLocaleAware()) {
					for (OptionEntry entry : xmlOptionList) {
						theList.add(new OptionEntry(entry.getValue(), entry.getDisplayText(), xmlOptionList));
					}
				} else {
					theList.addAll(xmlOptionList);
				}
			}
		return theList;
	}

	
}
