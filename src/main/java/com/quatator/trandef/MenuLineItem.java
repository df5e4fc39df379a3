package com.quatator.trandef;

import java.io.Serializable;

/**
 * One entry of a transaction's menu: a page with its title, visibility, parent and initial status.
 */
public final class MenuLineItem implements Serializable {

	private static final long serialVersionUID = -1411092436716911815L;

	private final String pageId;
	private final String title;
	private final String visible;
	private final String parentId;
	private final int status;
	private final boolean slowLoader;

	/**
	 * @param pageId the id of the page
	 * @param title the title shown in the menu
	 * @param visible when the entry shows (see {@link com.quatator.menu.IMenuConstants}, VISIBLE_*)
	 * @param parentId the id of the parent entry, empty when there is none
	 * @param status the initial status (see {@link com.quatator.menu.IMenuConstants}, PAGE_STATUS_*)
	 * @param slowLoader whether the page loads slowly
	 */
	MenuLineItem(String pageId, String title, String visible, String parentId, int status, boolean slowLoader) {
		this.pageId = pageId;
		this.title = title;
		this.visible = visible;
		this.parentId = parentId;
		this.status = status;
		this.slowLoader = slowLoader;
	}

	/** @return the id of the page */
	public String getPageId() {
		return this.pageId;
	}

	/** @return the title shown in the menu */
	public String getTitle() {
		return this.title;
	}

	/** @return when the entry shows */
	public String getVisible() {
		return this.visible;
	}

	/** @return the id of the parent entry, empty when there is none */
	public String getParentId() {
		return this.parentId;
	}

	/** @return the initial status */
	public int getStatus() {
		return this.status;
	}

	/** @return whether the page loads slowly */
	public boolean isSlowLoader() {
		return this.slowLoader;
	}
}
