package com.quatator.secure.menu.model.impl;

import com.quatator.id.Id;
import com.quatator.secure.menu.model.IMenu;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IUpdateInfo;

/**
 * A menu entry: an action (url) secured by a permission. Menus are equal when their ids are, and
 * ordered by order number, then name.
 */
public class Menu implements IMenu {

	private static final long serialVersionUID = -3577604838722573924L;

	protected Id id;

	protected String name;

	protected String description;

	protected String url;

	protected String type;

	protected IPermission permission;

	protected int orderNumber;

	protected IUpdateInfo updateInfo;

	/** {@inheritDoc} */
	public Id getId() {
		return id;
	}

	/** {@inheritDoc} */
	public void setId(Id id) {
		this.id = id;
	}

	/** {@inheritDoc} */
	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	public void setName(String name) {
		this.name = name;
	}

	/** {@inheritDoc} */
	public String getDescription() {
		return description;
	}

	/** {@inheritDoc} */
	public void setDescription(String description) {
		this.description = description;
	}

	/** {@inheritDoc} */
	public String getUrl() {
		return url;
	}

	/** {@inheritDoc} */
	public void setUrl(String url) {
		this.url = url;
	}

	/** {@inheritDoc} */
	public String getType() {
		return type;
	}

	/** {@inheritDoc} */
	public void setType(String type) {
		this.type = type;
	}

	/** {@inheritDoc} */
	public boolean isMenuGroup() {
		return false;
	}

	/** {@inheritDoc} */
	public void setPermission(IPermission permission) {
		this.permission = permission;
	}

	/** {@inheritDoc} */
	public IPermission getPermission() {
		return permission;
	}

	/**
	 * @param heldPermission a permission of the user
	 * @return true if the menu needs no permission or needs exactly this one
	 */
	public boolean checkPermission(IPermission heldPermission) {
		return permission == null || permission.equals(heldPermission);
	}

	/** {@inheritDoc} */
	public int getOrderNumber() {
		return orderNumber;
	}

	/** {@inheritDoc} */
	public void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}

	/** {@inheritDoc} */
	public IUpdateInfo getUpdateInfo() {
		return updateInfo;
	}

	/** {@inheritDoc} */
	public void setUpdateInfo(IUpdateInfo updateInfo) {
		this.updateInfo = updateInfo;
	}

	/** {@inheritDoc} */
	public int compareTo(IMenu another) {
		if (orderNumber != another.getOrderNumber()) {
			return orderNumber < another.getOrderNumber() ? -1 : 1;
		}
		String otherName = another.getName();
		if (name == null || otherName == null) {
			return name == null ? (otherName == null ? 0 : -1) : 1;
		}
		return name.compareTo(otherName);
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof IMenu && id != null && id.equals(((IMenu) obj).getId());
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	@Override
	public String toString() {
		return "Menu id:" + id + " name:" + name + " url:" + url + " permission:" + permission;
	}
}
