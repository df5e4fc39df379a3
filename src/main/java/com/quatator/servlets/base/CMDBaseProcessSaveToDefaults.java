/*
 * Saves the current data collection as a named defaults item and returns a localized confirmation
 * message. The name comes from the DefaultsItemName request parameter and the item's content from
 * the data manager's collection.
 */
package com.quatator.servlets.base;

import com.quatator.defaults.DefaultsContext;
import com.quatator.defaults.DefaultsDBManager;
import com.quatator.defaults.DefaultsItem;
import com.quatator.defaults.DefaultsMessageFactory;
import com.quatator.shared.APException;

import java.sql.Connection;
import java.sql.SQLException;

public class CMDBaseProcessSaveToDefaults extends CMDBaseProcessManageDefaults {

    @Override
    protected String manageDefaults(final Connection connection,
            final DefaultsItem updateDefaultsItem, final DefaultsDBManager defaultsDBManager,
            final DefaultsContext context)
            throws APException, SQLException {
        updateDefaultsItem.setDefaultsName(request.getParameter("DefaultsItemName"));
        updateDefaultsItem.baseOn(getDataManager().getAPDataCollection());
        // The custom update hook runs after the item is built and before it is persisted, using
        // the same connection, so it cannot see the stored item.
        executeCustomUpdateDataAccess(7, connection);
        defaultsDBManager.persist(connection, updateDefaultsItem, context);
        return DefaultsMessageFactory.create().getMessage("DEFAULTS_MSG_TEMPLATE_ID.SaveToDefaults",
                updateDefaultsItem, context);
    }
}
