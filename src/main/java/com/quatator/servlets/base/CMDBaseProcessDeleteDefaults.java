/*
 * Deletes the defaults template whose id the request supplies and returns the confirmation message
 * text, inside the base class's connection and commit handling.
 */
package com.quatator.servlets.base;

import com.quatator.defaults.DefaultsContext;
import com.quatator.defaults.DefaultsDBManager;
import com.quatator.defaults.DefaultsItem;
import com.quatator.defaults.DefaultsMessageFactory;
import com.quatator.shared.APException;

import java.sql.Connection;
import java.sql.SQLException;

public class CMDBaseProcessDeleteDefaults extends CMDBaseProcessManageDefaults {
	
	@Override
	protected String manageDefaults(Connection connection, DefaultsItem deleteDefaultsItem, DefaultsDBManager defaultsDBManager, DefaultsContext context) throws APException, SQLException {
		// A missing or non-numeric DefaultsItemId makes parseInt throw a RuntimeException, which
		// the base process catches, so nothing is deleted and the error page is shown.
		deleteDefaultsItem.setDefaultsId(Integer.parseInt(request.getParameter("DefaultsItemId")));
		
		defaultsDBManager.deleteDefaultTemplate(connection, deleteDefaultsItem);
		
		return DefaultsMessageFactory.create().getMessage("DEFAULTS_MSG_TEMPLATE_ID.DeleteDefaults", deleteDefaultsItem, context);
	}

}
