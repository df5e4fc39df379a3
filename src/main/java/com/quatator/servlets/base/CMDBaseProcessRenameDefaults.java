/*
 * Renames a defaults template: it takes the id and new name from the request and saves them
 * through the defaults manager. It then builds the confirmation message from the item returned by
 * persist plus the new name.
 */
package com.quatator.servlets.base;

import com.quatator.defaults.DefaultsContext;
import com.quatator.defaults.DefaultsDBManager;
import com.quatator.defaults.DefaultsItem;
import com.quatator.defaults.DefaultsMessageFactory;
import com.quatator.shared.APException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class CMDBaseProcessRenameDefaults extends CMDBaseProcessManageDefaults {

	@Override
	protected String manageDefaults(Connection connection, DefaultsItem updateDefaultsItem, DefaultsDBManager defaultsDBManager, DefaultsContext context) throws APException, SQLException {
		updateDefaultsItem.setDefaultsId(Integer.parseInt(request.getParameter("DefaultsItemId")));
		String newName = request.getParameter("DefaultsItemName");
		updateDefaultsItem.setDefaultsName(newName);
		
		// The returned item, not the updated one, supplies the message's basic substitution
		// variables.
		DefaultsItem oldItem = defaultsDBManager.persist(connection, updateDefaultsItem, context);
		
		DefaultsMessageFactory messageFactory = DefaultsMessageFactory.create();
		Properties variables = messageFactory.getBasicSubstitutableVariables(oldItem, context);
		// Properties rejects null values, so a request without DefaultsItemName ends here with a
		// NullPointerException, and the base process rolls back the rename.
		variables.put("NEW_DEFAULTS_ITEM_NAME", newName);
		
		return messageFactory.getMessage("DEFAULTS_MSG_TEMPLATE_ID.RenameDefaults", variables);
	}
}
