package com.quatator.html.optiongen;

import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.TranManager;
import com.quatator.html.optionutils.OptionEntry;
import com.quatator.html.optionutils.OptionList;
import com.quatator.html.optionutils.OptionsMap;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.ResourceException;
import com.quatator.shared.APException;
import com.quatator.version.VersionNumber;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Example option provider bootstrap class that instantiates an option list from
 * a database.
 */
public class DefaultDBOptionProvider implements IOptionProvider {

	private static final Logger LOGGER = LoggingManager.getLogger(DefaultDBOptionProvider.class.getPackage().getName());

	/**
	 * @see com.quatator.html.optiongen.IOptionProvider#init()
	 */
	@Override
	public boolean init() throws ResourceException {
		OptionList.Key optionsMapKey = generateOptionsMapKey();
		// The key has no per-call parts, so a second init finds the list already registered and
		// returns without querying the database again.
		if (OptionsMap.containsKey(optionsMapKey)) {
			// Option list is already registered.
			return true;
		}
		try {
			OptionsMap.addOptionsList(optionsMapKey, generateList());
		} catch (APException apException) {
			throw new ResourceException(apException);
		}
		return true;
	}

	/**
	 * Build an option list of states from the database.
	 * 
	 * @return the option list of states
	 * @throws APException
	 */
	private OptionList generateList() throws APException {
		// Title and description stay null; entries are added in the order the query returns them,
		// which is sorted by value.
		OptionList statesList = new OptionList(generateOptionsMapKey(), null, null);
		TranManager tranManager = new TranManager();
		Connection conn = tranManager.getConnectionByJNDI();
		tranManager.disableAutoCommit();
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		String query = "SELECT value, displayText FROM  exampleStateLookUpTable WHERE enabled = 'true'  ORDER BY value"; 

		try {
			LOGGER.log(Level.FINE,"Query: " + query );
			pstmt = conn.prepareStatement(query);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				String value = rs.getString(1);
				String displayText = rs.getString(2);
				statesList.add(new OptionEntry(value, displayText));
			}
		} catch (SQLException ex) {
			ExceptionLogger.log(ex, getClass(), "generateList" );
			throw APException.create(ex);
		} finally {
			LOGGER.log(Level.FINE,"End query" );
			DBCloseObjectMgr.closeResultSet(rs);
			DBCloseObjectMgr.closeStatement(pstmt);
			tranManager.closeConnection();
		}
		
		return statesList;
	}

	/**
	 * Create the options map key for this option provider.
	 * <p>
	 * Note: None of the parameters have a versioned component so the default
	 * version number is used.
	 * 
	 * @return the options map key
	 */
	private static OptionList.Key generateOptionsMapKey() {
		// init and generateList both build this same key, so the containsKey check in init matches
		// the list that generateList registers.
		return new OptionList.Key("dbreader", "exampleStateLookUpTable", "state", VersionNumber.getDefaultVersion());
	}

}
