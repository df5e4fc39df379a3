package com.quatator.trandef;

import com.quatator.menu.Decoder;
import com.quatator.menu.IMenuConstants;
import com.quatator.product.locale.LocalizedValue;
import com.quatator.product.locale.ResourceBundleEntryKey;
import com.quatator.trandef.provider.CompoundKey;
import com.quatator.utils.AppProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

/**
 * The menu of a transaction: one line per page of the transaction definition, in definition order.
 */
public final class MenuDefinitionMetaData implements Serializable {

	private static final long serialVersionUID = 4211316542957264453L;

	/** The basis of the resource bundle entry keys of page titles (as pages use it). */
	private static final int RB_ENTRY_KEY_BASIS = AppProperties.getAppProperties().getIntProperty("locale.page.rb.entry.key.basis", 1);

	private transient Transaction transaction;
	private String menuTitle;
	private final List<MenuLineItem> menuLineItems = new ArrayList<MenuLineItem>();

	/**
	 * @param transaction the transaction of the menu
	 */
	public MenuDefinitionMetaData(Transaction transaction) {
		this.transaction = transaction;
	}

	/**
	 * @param transaction the transaction of the menu (again, after deserialization)
	 */
	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	/**
	 * @param menuTitle the title of the menu
	 */
	public void setMenuTitle(String menuTitle) {
		this.menuTitle = menuTitle;
	}

	/**
	 * Adds a line for a page element of the transaction definition (other elements add none). A
	 * page outside the given set of pages in scope is excluded.
	 *
	 * @param pageMetaData an element of the transaction definition
	 * @param menuLinesCounter the number of lines added so far
	 * @param pageSet the ids of the pages in scope, or null when all are
	 * @return the number of lines added so far, including this one
	 */
	public int addMenuLineItem(Element pageMetaData, int menuLinesCounter, Set<String> pageSet) {
		if (!"page".equals(pageMetaData.getName())) {
			return menuLinesCounter;
		}
		String pageId = pageMetaData.getAttributeValue("id");
		String title = pageMetaData.getAttributeValue("title");
		if (this.transaction != null) {
			ResourceBundleEntryKey titleKey = ResourceBundleEntryKey.create(
					new CompoundKey(false, this.transaction.getId(), pageId), RB_ENTRY_KEY_BASIS, "title");
			title = LocalizedValue.getLocalizedValue(titleKey, this.transaction.getResourceBundleName(), title);
		}
		int status = pageSet != null && !pageSet.contains(pageId) ? IMenuConstants.PAGE_STATUS_EXCLUDED
				: IMenuConstants.PAGE_STATUS_NOT_AVAILABLE;
		this.menuLineItems.add(new MenuLineItem(pageId, title,
				Decoder.normalizeMenuDisplayToVisibility(pageMetaData.getAttributeValue("menuDisplay"), IMenuConstants.VISIBLE_ALWAYS),
				pageMetaData.getAttributeValue(IMenuConstants.XML_PARENT_ID_STRING, ""), status,
				AppProperties.determineTrueFalseValue(pageMetaData.getAttributeValue("slowLoader"), false)));
		return menuLinesCounter + 1;
	}

	/**
	 * @return the number of lines
	 */
	public int getMenuLineItemCount() {
		return this.menuLineItems.size();
	}

	/**
	 * @param index a line index
	 * @return that line
	 */
	public MenuLineItem getMenuLineItem(int index) {
		return this.menuLineItems.get(index);
	}

	/**
	 * @param pageId the id of a page
	 * @return the line of that page, or null
	 */
	public MenuLineItem getMenuLineItem(String pageId) {
		for (MenuLineItem item : this.menuLineItems) {
			if (pageId.equals(item.getPageId())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * @return the page of the first line that is not excluded, or null
	 */
	public String getFirstPageName() {
		for (MenuLineItem item : this.menuLineItems) {
			if (item.getStatus() != IMenuConstants.PAGE_STATUS_EXCLUDED) {
				return item.getPageId();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Menu '" + this.menuTitle + "': " + this.menuLineItems.size() + " lines";
	}
}
