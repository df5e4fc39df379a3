/*
 * Holds a read-only snapshot of a transaction definition for XML output. The converting
 * constructor copies scalar values from a com.quatator.trandef.Transaction and turns each of its
 * pages into a PageLink that carries a page URI and a parameter set. The getters are annotated so
 * scalars serialize as attributes and the links as a wrapped page list. There are no setters, so
 * values are fixed at construction.
 */
package com.quatator.api.product.pojo;

import com.quatator.api.product.ProductResource;
import com.quatator.pagebuilder.Page;
import com.quatator.rest.AtomLink;
import com.quatator.rest.ParameterNames;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is a JAXB/JAXRS POJO.
 *
 */
@XmlRootElement()
public final class Transaction {

	private final String transactionId;
	private final String title;
	private final List<PageLink> pages;

	private final String transactionType;
	private final String summaryPageId;
	private final String relatedTransactionId;
	private final boolean supportsFastForward;
	private final boolean supportsIPDTRDynamicContent;
	private final int workItemType;
	private final String lobCode;
	private final String version;

	/**
	 * This no-argument form sets placeholder values: null strings, false flags, -1 for the work
	 * item type and an empty page list.
	 */
	public Transaction() {
		this.transactionId = null;
		this.title = null;
		this.transactionType = null;
		this.summaryPageId = null;
		this.relatedTransactionId = null;
		this.supportsFastForward = false;
		this.supportsIPDTRDynamicContent = false;
		this.workItemType = -1;
		this.lobCode = null;
		this.version = null;
		this.pages = new ArrayList<PageLink>();
	}
	
	/**
	 * The constructor.
	 *
	 */
	public Transaction(final com.quatator.trandef.Transaction src) {
		// Values are copied as given. The results of getWorkItemType, getLobCode and getVersion
		// are dereferenced, so src must return non-null for all three or construction throws a
		// NullPointerException.
		this.transactionId = src.getId();
		this.title = src.getTitle();
		
		this.transactionType = src.getType();
		this.summaryPageId = src.getSummaryPageId();
		this.relatedTransactionId = src.getRelatedTransactionId();
		this.supportsFastForward = src.supportsFastForward();
		this.supportsIPDTRDynamicContent = src.supportsIPDTRDynamicContent();
		this.workItemType = src.getWorkItemType().intValue();
		this.lobCode = src.getLobCode().getCode();
		this.version = src.getVersion().toString();
		
		// Links follow the order of getAllPages, and an empty array gives an empty pages list.
		final Page[] allPages = src.getAllPages();
		this.pages = new ArrayList<PageLink>();
		for (final Page page : allPages) {
			ParameterNames parameters;
			// Roster pages get the standard work item parameter set; all other pages get the
			// single work item parameter.
			if (page.isRoster()) {
				parameters = ParameterNames.STANDARD_WORK_ITEM_PARAMETERS;
			} else {
				parameters = ParameterNames.WORK_ITEM_PARAMETER;
			}
			// Each link pairs the page id and title with an AtomLink to the URI that
			// ProductResource builds for that page.
			this.pages.add(new PageLink(page.getId(), page.getTitle(),
					new AtomLink(ProductResource.createPageURI(page), parameters)));
		}
	}

	@XmlAttribute
	public boolean getSupportsIPDTRDynamicContent(){
		return supportsIPDTRDynamicContent;
	}

	/**
	 * @return the transactionId
	 */
	@XmlAttribute
	public String getTransactionId() {
		return this.transactionId;
	}

	/**
	 * @return the pages
	 */
	@XmlElementWrapper(name = "pages")
	@XmlElements({@XmlElement(name = "page", type = PageLink.class)})
	public List<PageLink> getPages() {
		// Returns the list held by this instance, so a caller's changes appear in later output. It
		// is marshalled as a pages element with one page child per link.
		return this.pages;
	}

	/**
	 * @return the title
	 */
	@XmlAttribute
	public String getTitle() {
		return this.title;
	}

	/**
	 * @return the transactionType
	 */
	@XmlAttribute
	public String getTransactionType() {
		return this.transactionType;
	}

	/**
	 * @return the summaryPageId
	 */
	@XmlAttribute
	public String getSummaryPageId() {
		return this.summaryPageId;
	}

	/**
	 * @return the relatedTransactionId
	 */
	@XmlAttribute
	public String getRelatedTransactionId() {
		return this.relatedTransactionId;
	}

	/**
	 * @return the supportsFastForward
	 */
	@XmlAttribute
	public boolean getSupportsFastForward() {
		return this.supportsFastForward;
	}

	/**
	 * @return the workItemType
	 */
	@XmlAttribute
	public int getWorkItemType() {
		return this.workItemType;
	}

	/**
	 * @return the lobCode
	 */
	@XmlAttribute
	public String getLobCode() {
		return this.lobCode;
	}

	/**
	 * @return the version
	 */
	@XmlAttribute
	public String getVersion() {
		return this.version;
	}
}
