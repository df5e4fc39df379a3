package com.quatator.workitem.impl;

import com.quatator.id.Id;
import com.quatator.locale.IResourceBundleDataProvider;
import com.quatator.locale.Locales;
import com.quatator.locale.ResourceBundleName;
import com.quatator.logging.ExceptionLogger;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.workitem.factory.WorkItemFactory;
import com.quatator.workitem.model.IWorkItemStatus;
import com.quatator.workitem.model.IWorkItemStatusManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * The default work item status manager. The work item status objects are
 * initialized from the resource provider every time the get method is called.
 * 
 *
 */
public class WorkItemStatusManager implements IWorkItemStatusManager,
		IResourceBundleDataProvider {

	/**
	 * Status codes and localized titles are both read from this provider's aggregated XML.
	 */
	private WorkItemStatusResourceProvider resProvider;

	/**
	 * Shared by all instances. It is created when the class loads and registers with the shutdown
	 * officer, so it is cleared at application shutdown.
	 */
	private static final StatusCodeCache STATUS_CODE_CACHE;

	static {
		STATUS_CODE_CACHE = new StatusCodeCache();
	}

	public WorkItemStatusManager() {
		this.resProvider = (WorkItemStatusResourceProvider) ResourceProvider
				.getResourceProvider(ResourceType.WORK_ITEM_STATUS);
	}

	/**
	 * Get the status codes. This method reads the resource provider,
	 * initializes the status objects and adds them to the cache.
	 * 
	 * @return the cached map of status codes.
	 */
	private Map<Id, IWorkItemStatus> getInternal() {
		Map<Id, IWorkItemStatus> statusCodeMap = null;
		try {
			// read the values from the cache
			statusCodeMap = STATUS_CODE_CACHE.get();
			if (statusCodeMap.size() < 0) {
				return statusCodeMap;
			}

			// create the codes from the resource provider and cache them.
			Document aggregatedDocument = resProvider
					.getAggregatedXMLResource();

			List<IWorkItemStatus> workItemStatusList = new ArrayList<IWorkItemStatus>();

			// Each child of the root is one status. Its code attribute must parse as an int and
			// becomes the Id. A missing or non-numeric code fails the whole load.
			for (Object obj : aggregatedDocument.getRootElement()
					.getChildren()) {

				Element workItemStatusCd = (Element) obj;

				IWorkItemStatus workItemStatus = WorkItemFactory
						.createWorkItemStatus();
				// All three titles are left null here. Display titles are supplied per locale by
				// load.
				workItemStatus.initialize(
						new Id(Integer.parseInt(workItemStatusCd
								.getAttributeValue("code"))),
						workItemStatusCd.getAttributeValue("mnemonic"), null,
						null, null);

				workItemStatusList.add(workItemStatus);
			}

			// Entries merge by status code. A repeated code keeps the last one read, and cached
			// codes stay unless replaced. The map returned is a copy.
			statusCodeMap = STATUS_CODE_CACHE.addAll(workItemStatusList);

		} catch (Exception exception) {
			// Any failure is logged and rethrown unchecked. Since addAll comes last, nothing from
			// a failed pass is cached.
			ExceptionLogger.log(exception, this.getClass(), "get");
			throw new IllegalStateException(
					"Unable to load status codes from repository", exception);
		}

		return statusCodeMap;
	}

	/**
	 * Map cache for loaded status codes
	 *
	 */
	private static final class StatusCodeCache implements IResourceDestroyer {
		/**
		 * Readers copy under the read lock and writers put under the write lock, so no caller sees
		 * a half-applied addAll.
		 */
		private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
		private Map<Id, IWorkItemStatus> statusCodes;

		public StatusCodeCache() {
			statusCodes = new HashMap<Id, IWorkItemStatus>();
			ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(
					this);
		}

		public Map<Id, IWorkItemStatus> get() {
			Map<Id, IWorkItemStatus> readCodes = null;
			try {
				readWriteLock.readLock().lock();
				// A copy is returned, so callers cannot alter the cache and later writes do not
				// show through.
				readCodes = new HashMap<Id, IWorkItemStatus>(statusCodes);
			} finally {
				readWriteLock.readLock().unlock();
			}
			return readCodes;
		}

		public Map<Id, IWorkItemStatus> addAll(
				List<IWorkItemStatus> workItemStatusList) {
			try {
				readWriteLock.writeLock().lock();
				for (IWorkItemStatus workItemStatus : workItemStatusList) {
					statusCodes.put(workItemStatus.getStatusCodeValue(),
							workItemStatus);
				}
			} finally {
				readWriteLock.writeLock().unlock();
			}
			// The copy is taken after the write lock is released, so it may include entries
			// another thread added in between.
			return get();
		}

		public void release() throws APException {
			statusCodes.clear();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatator.workitem.model.IWorkItemStatusManager#get()
	 */
	public Collection<IWorkItemStatus> get() {

		// This is the values view of a fresh copy, so it is a snapshot taken at call time.
		return getInternal().values();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.quatator.workitem.model.IWorkItemStatusManager#get(java.lang.String
	 * )
	 */
	public IWorkItemStatus get(String mnemonic) {
		// This is a linear search. A null mnemonic throws NullPointerException, and an unknown one
		// throws IllegalArgumentException rather than returning null.
		Collection<IWorkItemStatus> workItemStatusList = get();
		for (IWorkItemStatus workItemStatus : workItemStatusList) {
			if (mnemonic.equals(workItemStatus.getMnemomic())) {
				return workItemStatus;
			}
		}
		throw new IllegalArgumentException(
				"No status code registered for mnemonic value of: '"
						+ mnemonic + "'");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.quatator.workitem.model.IWorkItemStatusManager#get(com.quatator
	 * .id.Id)
	 */
	public IWorkItemStatus get(Id id) {
		// Unlike the mnemonic lookup, an unknown id yields null here.
		return getInternal().get(id);
	}

	/**
	 * This method provides the display titles of the resource bundle for the
	 * given locale. For each mnemonic, one title per status title suffix is
	 * returned, keyed by the status code title property key.
	 */
	public Map<String, String> load(ResourceBundleName resourceBundleName,
			final Locale locale) {
		try {
			Map<String, String> bundle = new HashMap<String, String>();
			Document aggregatedDocument = resProvider
					.getAggregatedXMLResource();

			for (Object obj : aggregatedDocument.getRootElement()
					.getChildren()) {
				Element workItemStatusCd = (Element) obj;
				// Only entries whose localeId matches the requested locale's id are used. A
				// missing or non-numeric localeId aborts the whole load.
				if (Integer.parseInt(workItemStatusCd
						.getAttributeValue("localeId")) == (Locales.get()
						.getLocaleId(locale)).intValue()) {
					String mnemonic = workItemStatusCd
							.getAttributeValue("mnemonic");

					for (String suffix : WorkItemStatus.STATUS_CODE_TITLES_WHEN_SUFFIXES) {

						String propertyKey = WorkItemStatus
								.createStatusCodeTitleResourceBundlePropertyKey(
										mnemonic, suffix);

						// An absent suffix attribute stores null under its key.
						String value = workItemStatusCd
								.getAttributeValue(suffix);

						bundle.put(propertyKey, value);
					}
				}
			}
			return bundle;

		} catch (Exception exception) {
			ExceptionLogger.log(exception, this.getClass(), "load");
			// On failure, callers get null rather than an empty map.
			return null;
		}
	}
}
